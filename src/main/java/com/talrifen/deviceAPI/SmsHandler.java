package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler
{
	private static final String LOG_TAG = "SmsHandler";

	private boolean mReceiverFlag = false;
	private String send_del_id = "-1";
	private String sendPhoneNum = "";
	private String sendMsg = "";

	public static ContentResolver contentResolver = null;
	public static SendedMessageObserver sendedMessageObserver = null;
	private static HandlerThread sentThread = null;
	public static boolean mSmsObserverFlag = false;
	public static int mCountQuery = 0;
	public Cursor mObserverCur = null;
	public Uri URI = Uri.parse("content://sms/sent");
	
	public SmsManager smsManager;
	public boolean mAirplaneMode = false;
	public static String _id = null;
	public Activity _activity = null;

	public SmsHandler(String id, Activity activity)
	{
		_id = id;
		_activity = activity;
	}
	
	public void setSmsManager(SmsManager smsManager) 
	{
		this.smsManager = smsManager;
	}
	
	public SmsManager getSmsManager()
	{
		return smsManager;
	}
	
	BroadcastReceiver airPlaneModeDetectionReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getExtras().getInt("state") == 3) 
			{
				mAirplaneMode = true;
			}
		}
	};
	
	public void sendSMS(String strPhonenum, String strMsg)
	{
		Log.d(LOG_TAG, "sendSMS");
		send_del_id = "-1";

		sendPhoneNum = strPhonenum;
		sendMsg = strMsg;
		String sendedMessageType = "";

		if (mAirplaneMode) 
		{
			errorSend("2001","Sending SMS Failure");
			return;
		}

		Uri URI;
		if (sendPhoneNum.contains("@")) // MMS 메시지는 SMS와 달리 sendto에 @가 있다.
		{
			URI = Uri.parse("content://mms");
			sendedMessageType = "MMS";
			Log.d(LOG_TAG, "SET MMS");
		}
		else
		{
			URI = Uri.parse("content://sms/sent");
			sendedMessageType = "SMS";
			Log.d(LOG_TAG, "SET SMS");
		}
		
		contentResolver =  _activity.getContentResolver();
		mObserverCur = contentResolver.query(URI, null, null, null, null);
		if (sendedMessageObserver != null)
		{
			sendedMessageObserver = null;
		}
		// onChange waits three seconds and queries the provider, so it runs on a thread of its own
		// instead of the main thread.
		if (sentThread == null)
		{
			sentThread = new HandlerThread("nx-sms-sent");
			sentThread.start();
		}
		sendedMessageObserver = new SendedMessageObserver(new Handler(sentThread.getLooper()), contentResolver, mObserverCur, sendedMessageType);
		sendedMessageObserver.setSmsManager(smsManager);
		mObserverCur.registerContentObserver(sendedMessageObserver);
		
		mCountQuery = mObserverCur.getCount();
		mSmsObserverFlag = true;
		
		Uri uri = Uri.parse("smsto:" + strPhonenum);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.putExtra("sms_body", strMsg);
		sendIntent.setData(uri);
		_activity.startActivity(sendIntent);
	}

	public void smsList()
	{
		Log.d(LOG_TAG, "SamSung sms list start");
		JSONObject jsonOb = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		Uri allMessage = Uri.parse("content://sms");
		Cursor cur = _activity.getContentResolver().query(allMessage, null, null, null, null);
		
		String strDate = "";
		String type ="";
		String callDate = "";
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		  	
		Date date = new Date();
		if (cur.moveToFirst())
		{
			do 
			{
				type = cur.getString(cur.getColumnIndex("type"));
				if( type.equals("1") || type.equals("2") )
				{
					strDate = cur.getString(cur.getColumnIndex("date"));
					date.setTime(Long.valueOf(strDate));		  			
					callDate = simpleFormat.format(date);
					
					if(type.equals("1"))
					{
						type = "receive";
					}
					else if(type.equals("2"))
					{
						type = "send";
					}
					
					try{	
						jsonOb.put("id", cur.getString(cur.getColumnIndex("_id")) );
						jsonOb.put("phonenumber", cur.getString(cur.getColumnIndex("address")) );
						jsonOb.put("message", cur.getString(cur.getColumnIndex("body")));
						jsonOb.put("date", callDate);
						jsonOb.put("type", type);
					}
					catch(JSONException e)
					{
						Log.d(LOG_TAG, "JSon exception :"+e.toString());
					    e.printStackTrace();
					}
					jsonArray.put(jsonOb.toString());
				}
			}while(cur.moveToNext());
		}
		Log.d(LOG_TAG, "SmS list : "+jsonArray.toString());
		TalrifenApplication application = smsManager.getApplication();
		application.sendDeviceEvent(_id, "_onreadmessagelist", jsonArray.toString());
		
		cur.close();
	}
	
	public void smsDelete(int id)
	{
		send_del_id = Integer.toString(id);
		sendPhoneNum = "";
		sendMsg = "";
		
		Uri deleteUri = Uri.parse("content://sms");
		JSONObject jsonObject = new JSONObject();
		
		Cursor c = _activity.getContentResolver().query(deleteUri, null, null, null, null);
		int count = 0;
		if (c.moveToFirst()) 
		{
			do {
				try {
					if(Integer.valueOf(c.getString(c.getColumnIndex("_id"))) == id)
					{
						String phonenumber = c.getString(c.getColumnIndex("address"));
						String smsbody = c.getString(c.getColumnIndex("body"));
						jsonObject.putOpt("smsid", id);
						jsonObject.putOpt("phonenumber", phonenumber);
						jsonObject.putOpt("message", smsbody);
						
						String uri = "content://sms/" + id;
						count = _activity.getContentResolver().delete(Uri.parse(uri), null, null);
						if (count == 1) 
						{
							TalrifenApplication application = smsManager.getApplication();
							application.sendDeviceEvent(_id, "_ondeletemessage", jsonObject.toString());
							return;
						}					
					}
				} catch (Exception e) 
				{
				}

			} while (c.moveToNext());
		}
		errorSend("2000", "An Sms was not deleted. Wrong smsid");
	}

	public void recvStart() 
	{		
		if (!mReceiverFlag) 
		{
			String pkgname = _activity.getPackageName() + ".";
			// SmsReceiver re-sends it from this app: from Android 13 on, the receiver says it is not exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				_activity.registerReceiver(SmsReceiverHandler, new IntentFilter(pkgname+ "SMS_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				_activity.registerReceiver(SmsReceiverHandler, new IntentFilter(pkgname+ "SMS_RECEIVED"));
			}
			mReceiverFlag = true;
		}
	}

	public void recvStop() 
	{
		if (mReceiverFlag) 
		{
			_activity.unregisterReceiver(SmsReceiverHandler);
			mReceiverFlag = false;
		}
	}
	
	public void errorSend(String errcode, String msg)
	{
		JSONObject paramsObj = new JSONObject();
		try 
		{
			paramsObj.putOpt("smsid", send_del_id);
			send_del_id = "-1";
			
			if (sendPhoneNum.length() > 0)
			{
				paramsObj.putOpt("phonenumber", sendPhoneNum);
			}
			sendPhoneNum = "";

			if (sendMsg.length() > 0)
			{
				paramsObj.putOpt("message", sendMsg);
			}
			sendMsg = "";
			
			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", msg);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		TalrifenApplication application = smsManager.getApplication();
		application.sendDeviceEvent(_id, "_onerror", paramsObj.toString());
	}
	
	BroadcastReceiver SmsReceiverHandler = new BroadcastReceiver() 
	{
		final JSONObject paramsObj = new JSONObject();
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String pkgname = _activity.getPackageName() + ".";
			if (intent.getAction().equals(pkgname + "SMS_RECEIVED")) 
			{
				try 
				{
					paramsObj.put("phonenumber", intent.getStringExtra("phonenumber"));
					paramsObj.put("message", intent.getStringExtra("mmsg"));
					
					Uri SMS_INBOX = Uri.parse("content://sms/inbox");
					String strOrder = "_id  ASC";
					Cursor rastSms = _activity.getContentResolver().query(SMS_INBOX, null, null, null, strOrder);
					if (rastSms.moveToFirst()) 
					{
						do {
							String smsid = rastSms.getString(rastSms.getColumnIndex("_id"));
							paramsObj.put("smsid", smsid);
					    } while (rastSms.moveToNext());
				    }
				} 
				catch (JSONException e) 
				{
					Log.e(LOG_TAG, "Failed get smsid");
				}
				Log.d(LOG_TAG, "onReceive~~ :: " + paramsObj.toString());
				
				TalrifenApplication application = smsManager.getApplication();
				application.sendDeviceEvent(_id, "_onrecvmessage", paramsObj.toString());
			}
		}
	};
}
