package com.talrifen.deviceAPI;

import android.content.IntentFilter;
import android.os.Build;

import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsManager extends TalrifenPlugin 
{
	private static final String LOG_TAG = "SmsManager";
	private static SmsHandler smsHandler;
	
	private String m_strModelNumber = "";
	
	public SmsManager(String id) 
	{
		super(id);
	}

	@Override
	public void init(JSONObject paramObject) 
	{
		m_strModelNumber = Build.MODEL;
		
		if (isSupportDevice()) 
		{
			smsHandler = new SmsHandler(getObjectId(), getManager().getActivity());
			smsHandler.setSmsManager(this);
			
			//비행기 모드 검출을 위해 필요
			IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
			getManager().getActivity().registerReceiver(smsHandler.airPlaneModeDetectionReceiver, intentFilter);
		}
	}

	@Override
	public void release(JSONObject paramObject) 
	{
		if (isSupportDevice()) 
		{
			getManager().getActivity().unregisterReceiver(smsHandler.airPlaneModeDetectionReceiver);
		}
	}

	@Override
	public void execute(String method, JSONObject paramObject) 
	{
		if (!isSupportDevice()) 
		{
			noSupportDevice(getObjectId());
			return;
		}
		
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(getClass());
		if (npm.hasPermissions() == false)
		{
			npm.permissionrunUiThread();
		}
		else
		{
			executeMessage(paramObject);
		} 
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) 
	{
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeMessage(paramObject);
	}
	
	private void executeMessage(JSONObject paramObject) 
	{
		try
		{
			String method = paramObject.getString("method");
			
			if (method.equals("recvStart") )
			{
				smsHandler.recvStart();
			}
			else if (method.equals("recvStop") ) 
			{
				smsHandler.recvStop();
			}
			else if (method.equals("readMessageList") ) 
			{
				smsHandler.smsList();
			}
			else if (method.equals("sendMessage") ) 
			{
				JSONObject params = paramObject.getJSONObject("params");
				String phoneNumber = params.getString("number");
				String msg = params.getString("msg");
				smsHandler.sendSMS(phoneNumber, msg);
			}	
			else if (method.equals("deleteMessage") ) 
			{
				JSONObject params = paramObject.getJSONObject("params");
				int indexId = params.getInt("id");
				smsHandler.smsDelete(indexId);
			}
		} 
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
		}
	}
	
	private boolean isSupportDevice() 
	{
		List<String> NotSupportDeviceList = Arrays.asList("SHW-M380", "SM-T", "LG-SU760");
		
		//삼성 갤럭시탭 계열, SHW-M380(Samsung model), LG-SU760(Optimus vu)는 미지원기종
		for (String modelNumber : NotSupportDeviceList) 
		{
			if (m_strModelNumber.startsWith(modelNumber)) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	private void noSupportDevice(String id) 
	{
		String errorcode = "2002";
		String errormsg = "The phone does not support.";
		JSONObject paramsObj = new JSONObject();
		try 
		{
			paramsObj.putOpt("errorcode", errorcode);
			paramsObj.putOpt("errormsg", errormsg);
		} 
		catch (JSONException e) 
		{
			Log.e(LOG_TAG, "json param create error ["+e.toString()+"]");
		}
		// 미지원 기종에서는 smsHandler가 만들어지지 않으므로 플러그인의 application을 사용
		TalrifenApplication application = getApplication();
		application.sendDeviceEvent(id, "_onerror", paramsObj.toString());
	}
}
