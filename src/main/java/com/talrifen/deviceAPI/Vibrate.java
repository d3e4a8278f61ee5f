package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends TalrifenPlugin {

	private static final String LOG_TAG = "Vibrator";
	private static Vibrator vibrator = null;
	
	public Vibrate(String id) {
		super(id);
	}

	@Override
	public void init(JSONObject paramObject) {
	}

	@Override
	public void release(JSONObject paramObject) {
	}

	@Override
	public void execute(String method, JSONObject paramObject) {		
	    TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
	    npm.setClazz(getClass());
	    if(npm.hasPermissions()==false){
	    	npm.permissionrunUiThread();
	    }else{
	     	executeVibrate(paramObject);
	    }		
	}
	
	private void executeVibrate(JSONObject paramObject)
	{
		Log.d(LOG_TAG, "execute paramObject:"+paramObject.toString());
		try 
		{
			String method = paramObject.getString("method");
			
			if (method.equals("play")) 
			{
				String strTurn = "";
				String strDelay = "";
				try 
				{
					JSONObject params = paramObject.getJSONObject("params");
					strTurn = params.getString("turn");
					strDelay = params.getString("delay");
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				play(strTurn, strDelay);
			}
			else if(method.equals("stop"))
			{
				stop();
			}

		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		
	}
	

	@Override
	public void onPermissionGranted(JSONObject paramObject) 
	{		
		executeVibrate(paramObject);
	}

	// turn : 반동 횟수, delay : 반동 사이의 간격
	private void play(String turn, String delay) {
		Log.d(LOG_TAG, "play turn:"+turn+" delay :");
		play_native(turn, delay);
	}
	
	public void play_native(final String turn, final String delay){
		vibrator = (Vibrator) getManager().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		getApplication().sendDeviceEvent(getObjectId(), "_onplay", "{}");
		
			/*
			 * turn, delay의 입력값이 null일 때는 진동하지 않음
			 */
		if (!(turn == null || delay == null)) 
		{
			int repeatcount = 1;
			try 
			{
				repeatcount = Integer.valueOf(turn.trim());
			}
			catch (NumberFormatException e) 
			{
				// 숫자가 아니거나 int 범위를 넘으면 기본값 1을 사용
			}
	
			// A pattern begins with a wait: no wait, then turn pairs of vibration and pause of delay.
			StringBuilder repeatTimeValueString = new StringBuilder("0");
	
			for (int i = 0; i < 2 * Math.max(repeatcount, 1); i++) 
			{
				repeatTimeValueString.append(",");
				repeatTimeValueString.append(delay);
			}
	
			// 만들어진 repeatTimeValueString을 ","를 기준으로 쪼갬.
			String[] patternsString = repeatTimeValueString.toString().split(",");
	
			long[] patterns = new long[patternsString.length];
	
			for (int i = 0; i < patterns.length; i++) 
			{
				String value = patternsString[i];
				// parsing 중 예외 발생에 따른 방어 코드
				patterns[i] = 0;
				try {
					patterns[i] = Long.valueOf(value.trim());
				} 
				catch (NumberFormatException e1)
				{
				}
			}
	
			if (repeatcount > 0) 
			{
				vibrator.vibrate(patterns, -1); // 해당 두번째 param이 -1이면 반복되지 않음.
				// 0 이면 전체 패턴의 시작부터 계속 반복함.
			} 
			else 
			{
				vibrator.vibrate(patterns, 0);
			}
		}
	}
	
	public void stop() 
	{
		if (vibrator != null) 
		{
			vibrator.cancel();
		}
		getApplication().sendDeviceEvent(getObjectId(), "_onstop", "{}");
	}

}
