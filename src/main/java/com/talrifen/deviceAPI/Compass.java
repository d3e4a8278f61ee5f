/*
 * Computes a compass heading in degrees. Start registers one listener for the default
 * accelerometer and magnetometer, and each event stores a copy of its readings. Once both kinds
 * have arrived, every event recomputes the heading from the rotation matrix and stores it in a
 * static field that getHeading returns. Stop unregisters the listener.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Compass {

    /**
     * Static and public, so a later Start from any instance replaces it. Stop acts only after some
     * Start has set it.
     */
    public static SensorManager mSensorManager = null;

    private Context mCtx;
    /**
     * Static, so it is shared by all instances. It stays 0 until both sensors have reported.
     */
    private static float m_fHeading = 0;

    float[] mGravity = null;

    float[] mGeoMagnetic = null;

    public Compass(Context ctx) {
        this.mCtx = ctx;
    }

    public void Start() {
        mSensorManager = (SensorManager) mCtx
                .getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mListener, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mListener, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void Stop() {
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mListener);
    }

    public float getHeading() {
        return m_fHeading;
    }

    SensorEventListener mListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copied because the framework may reuse the event's values array for later
                    // events.
                    mGravity = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeoMagnetic = event.values.clone();
                    break;
                default:
                    break;
            }
            if (mGravity != null && mGeoMagnetic != null) {
                float[] R = new float[16];
                SensorManager.getRotationMatrix(R, null, mGravity, mGeoMagnetic);
                float[] values = new float[3];
                SensorManager.getOrientation(R, values);
                // values[0] is the azimuth in radians, from -π to π. Negative results are wrapped,
                // so -π/2 gives -90 and then 270, keeping the heading between 0 and 360.
                m_fHeading = RadianDegree(values[0]);
                if (m_fHeading < 0) {
                    m_fHeading += 360;
                }
            }
        }
    };

    /**
     * For example, 1.5707964 radians gives 90 degrees.
     */
    float RadianDegree(float radian) {
        return radian * 180 / 3.1415927f;
    }
}
