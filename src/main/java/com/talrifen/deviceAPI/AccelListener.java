/*
 * Turns script commands into accelerometer listener registrations and sends filtered readings back
 * as device events. execute reads the JSON params and routes to getCurrent, start or stop. start
 * checks the interval and accuracy, reports a bad value through errorSend, and then registers the
 * shared listener at a sensor rate chosen by accuracy. The listener drops readings that arrive
 * before the interval has passed, smooths the rest and sends each as JSON. For a one-shot request,
 * the static m_bState flag makes the listener unregister after its first send, and stop clears the
 * filter so a later start begins fresh.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talrifen plugin that streams low-pass-filtered accelerometer readings to the script side as
 * "_onrecvsuccess" events, either once (getCurrentAcceleration) or repeatedly (watchStart) until
 * watchStop.
 */
public class AccelListener extends TalrifenPlugin
{
	
	
    private static final String LOG_TAG = "AccelListener";

    private SensorManager sensorManager;
    /**
     * Static, so every AccelListener instance shares it; each sent reading copies it into its
     * "accuracy" field.
     */
    private static int m_nSetAccuracy = 0;   //서비스 수행중 정확도 저장
    /**
     * -1 lets the very first reading through the interval gate. stop does not reset it, so after a
     * restart the gate is measured from the last reading sent in any earlier session.
     */
    private long lastUpdate = -1;  //감지연산을 위한 이전 시간값 저장
    private long m_lSetTime = 0;   //setTime 저장
    private float[] gravity;       //저역 통과 필터 연산을 위한 배열
    /**
     * Also static, so a one-shot request on one instance affects the listener of every instance.
     */
    private static boolean m_bState = false; //getCurrent시 true, 한 번 전송 후 false
    
    public JSONObject acceleration;
	
	public AccelListener(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject) {
    	acceleration = new JSONObject();

	}

	@Override
	public void release(JSONObject paramObject) 
	{
		stop();
	}

	@Override
	public void execute(String method, JSONObject paramObject) 
	{
		// The command name comes from the execute argument; each branch reads its values as
		// strings from the nested "params" object and converts them with Integer.valueOf.
		if(method.equals("getCurrentAcceleration"))
		{
			
			String accuracy = "";
			
			try{
				JSONObject params   = paramObject.getJSONObject("params");
				accuracy = params.getString("Accuracy");
			}catch(JSONException e){
				Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
				e.printStackTrace();
			}
			getCurrent(Integer.valueOf(accuracy));			
		}
		else if(method.equals("watchStart"))
		{
			
			String timeout = "";
			String accuracy = "";
			
			try{
				JSONObject params   = paramObject.getJSONObject("params");
				timeout = params.getString("IntervalTime");
				accuracy = params.getString("Accuracy");
				
			}catch(JSONException e){
				Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
				e.printStackTrace();
			}
			start(Integer.valueOf(timeout), Integer.valueOf(accuracy));
			
		}
		else if(method.equals("watchStop"))
		{
			stop();
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		
	}
	

    private void start(int time, int accuracy) 
    {
		boolean state = timeCheck(time);

		if(state){
			state = accuracyCheck(accuracy);
			m_nSetAccuracy = accuracy;    //현재 정확도 저장
			if(state){

		       sensorManager = (SensorManager)(getManager().getActivity().getSystemService(Context.SENSOR_SERVICE));
		       // Accuracy 0 asks for the fastest sensor rate and 3 for the normal rate. The
		       // interval gate in the listener still limits how often readings are sent.
		       switch(accuracy){
			       case 0:
			    	   sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
			    	   break;
			       case 1:
			    	   sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
			    	   break;
			       case 2:
			    	   sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
			    	   break;
			       case 3:
			    	   sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
			    	   break;
		       }
			}
			
		}
    }
    
    private void stop()
    {
        // sensorManager stays null until the first start, so a stop or release before any start
        // does nothing.
        if (mListener != null && sensorManager != null){
    		sensorManager.unregisterListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    		// Resets the filter state, so the next start begins from its first reading.
    		gravity = null;
       }
    }
    
    
    /**
     * Errors go to the same object id as readings, but under "_onrecverror", with the code and
     * message as strings.
     */
    private void errorSend(String errcode,String errmsg) {
		
		JSONObject paramsObj = new JSONObject();
		try{
			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", errmsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		getApplication().sendDeviceEvent(getObjectId(), "_onrecverror", paramsObj.toString());
	}
    
    /**
     * Rejects intervals above 518400000 ms with error 5000. Any smaller value, zero or negative
     * included, becomes the gate; with 0, every reading at least one millisecond after the last
     * one sent passes.
     */
    private boolean timeCheck(int time){
    	
    	if(time > 518400000){
    		errorSend("5000", "Interval Time Value Error");
    		return false;
    	}else{
    		m_lSetTime = time;
    		return true;
    	}
    }
    
    /**
     * Only 0 to 3 are accepted, matching the four cases of the rate switch in start; anything else
     * sends error 5001.
     */
    private boolean accuracyCheck(int accuracy){
    	
    	boolean state = true;
    	
    	if(0 <= accuracy && accuracy <=3){
    		m_nSetAccuracy = accuracy;    //현재 정확도 저장
    	}
    	else{
    		state = false;
    		errorSend("5001", "Accuracy Value Error");
    	}

    	return state;
    }
    
    private void getCurrent(int accuracy)
    {

    	start(1000, accuracy);
    	// Set after start returns. The listener checks it after sending, so the first reading to
    	// pass the 1000 ms gate is the only one sent.
    	m_bState = true;

		
    }
    
    private final SensorEventListener mListener = new SensorEventListener() {
		
        public void onSensorChanged(SensorEvent event) 
        {
            // Magnetic-field events are ignored; any other sensor type that reaches this listener
            // is handled as acceleration.
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                return;
        
			long curTime = System.currentTimeMillis();

			// Example: with a 500 ms interval and the last reading sent at 1000, an event at 1400
			// is dropped, and one at 1501 is sent and becomes the new lastUpdate.
			if ((lastUpdate == -1) || (curTime - lastUpdate > m_lSetTime)) //현재시간 - 이전시간 > 설정시간(ms)
			{
				lastUpdate = curTime;
				
            	JSONObject acceleration = new JSONObject();
            	
	            try {
	                // Exponential low-pass filter. Each call keeps 80% of the old value and adds
	                // 20% of the new one. It starts from the first reading, so a getCurrent reading
	                // is the sensor's value. Only readings that pass the time gate feed the filter.
	                final float alpha = (float) 0.8;
	                if (gravity == null) gravity = event.values.clone();
	
	                // Isolate the force of gravity with the low-pass filter.
	                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
	                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
	                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
	                String[] valueToString = new String[3];
	                // Left-justified with four decimals and padded to ten characters, so 9.2
	                // becomes "9.2000" plus four trailing spaces. The decimal separator follows
	                // the default locale.
	                valueToString[0] = String.format("%-10.4f", gravity[0]);
	                valueToString[1] = String.format("%-10.4f", gravity[1]);
	                valueToString[2] = String.format("%-10.4f", gravity[2]);

	                acceleration.put("xpos", valueToString[0]);
	                acceleration.put("ypos", valueToString[1]);
	                acceleration.put("zpos", valueToString[2]);
	                acceleration.put("timestamp", System.currentTimeMillis());
	                acceleration.put("accuracy", m_nSetAccuracy);     //정확도 저장 
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", acceleration.toString());  
	            
	            // Runs after the send, so a one-shot request delivers its reading before the
	            // listener is unregistered and the filter is cleared.
	            if(m_bState){   //currentAcceleraion 수행시 true
	            	stop();
	            	m_bState = false;   //true 수행 후 false 변점 
	            }
	            

			}

        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) 
        {
            
        }
    };


}
