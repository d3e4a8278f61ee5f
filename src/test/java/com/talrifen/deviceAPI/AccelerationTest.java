package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

/** Acceleration getCurrentAcceleration from the accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest
{
	@Test
	public void getCurrentAccelerationSendsOneReading() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));

		exec(activity, "{\"id\":\"acc\",\"div\":\"Acceleration\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"acc\",\"div\":\"Acceleration\",\"method\":\"getCurrentAcceleration\",\"params\":{\"Accuracy\":\"3\"}}");
		TestSupport.until(() -> !sensors.getListeners().isEmpty());
		// getCurrentAcceleration marks itself one-shot just after registering
		TestSupport.idle(50);
		Device.acceleration(0.5f, -1.25f, 9.75f);

		JSONObject reading = event("acc, _onrecvsuccess");
		// the device's reading itself, not the low-pass filter's first fifth of it
		assertEquals(0.5, Double.parseDouble(reading.getString("xpos")), 1e-4);
		assertEquals(-1.25, Double.parseDouble(reading.getString("ypos")), 1e-4);
		assertEquals(9.75, Double.parseDouble(reading.getString("zpos")), 1e-4);
		assertEquals(3, reading.getInt("accuracy"));
		// one reading only
		assertTrue(sensors.getListeners().isEmpty());
	}
}
