package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

class SendedMessageObserver extends ContentObserver
{
	private final String LOG_TAG = "SendedMessageObserver";
	
	ContentResolver contentResolver = null;
	String sendedMessageType = "";
	Cursor c;
	private SmsManager smsManager;

	public SendedMessageObserver (Handler handler, ContentResolver contentResolver, Cursor c, String sendedMessageType)
	{
		super(handler);
		this.contentResolver = contentResolver;
		this.sendedMessageType = sendedMessageType;
		this.c = c;
	}
	
	public void setSmsManager(SmsManager smsManager) 
	{
		this.smsManager = smsManager;
	}
	
	public SmsManager getSmsManager()
	{
		return smsManager;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);

		c.unregisterContentObserver(this);
		c.close();
		
	    Log.d(LOG_TAG, "onChange");
	    
	    // 발송된 문자 데이터를 가져오기 위해 content provider에 query함
		Uri URI;
		String strOrder;
		if (sendedMessageType.equals("MMS")) //MMS 전송 성공
		{
			URI = Uri.parse("content://mms/part");
			strOrder = "mid  DESC";
		}
		else //SMS 전송 성공
		{
			URI = Uri.parse("content://sms/sent");
			strOrder = "_id  DESC";
		}
		
		ThreadUtils.sleep(3000L);
		
		Cursor cursor = contentResolver.query(URI, null, null, null, strOrder);
		String id="", body="", sendDate="", data="", ct="";

		if (sendedMessageType.equals("SMS"))
		{
			SmsHandler.mSmsObserverFlag = false;
			JSONObject outJSON = new JSONObject();
			
			if (cursor.moveToFirst()) 
			{
				try {
					id = cursor.getString(cursor.getColumnIndex("_id"));
					body = cursor.getString(cursor.getColumnIndex("body"));
					sendDate = cursor.getString(cursor.getColumnIndex("address"));
					
					outJSON.put("smsid", id);
					outJSON.put("message", body);
					outJSON.put("phonenumber", sendDate);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
		    }
			else 
			{
				Log.e(LOG_TAG, "SMS cursor is empty!!");
			}
			TalrifenApplication application = smsManager.getApplication();
			application.sendDeviceEvent(SmsHandler._id, "_onsendmessage", outJSON.toString());
			cursor.close();
		}
		else if (sendedMessageType.equals("MMS"))
		{
			if (cursor.moveToFirst()) 
			{
				do {
					id = cursor.getString(cursor.getColumnIndex("_id"));
					ct = cursor.getString(cursor.getColumnIndex("ct"));
					if ("text/plain".equals(ct)) 
					{
						data = cursor.getString(cursor.getColumnIndex("_data"));
						if (data != null) 
							body = getMmsText(id);
						else 
							body = cursor.getString(cursor.getColumnIndex("text"));
						
						Log.d(LOG_TAG, "data: " + data);
						Log.d(LOG_TAG, "body: " + body);
						
						JSONObject outJSON = new JSONObject();
						try {
							outJSON.put("smsid", id);
							outJSON.put("message", body);
							outJSON.put("phonenumber", GetMMSAddress());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						TalrifenApplication application = smsManager.getApplication();
						application.sendDeviceEvent(SmsHandler._id, "_onsendmessage", outJSON.toString());
						break;
					}
					else 
					{
						Log.e(LOG_TAG, "ct type is not text/plain. ct type: " + ct);
					}
				} while (cursor.moveToNext());
			}
			else 
			{
				Log.e(LOG_TAG, "MMS cursor is empty!!");
			}
		
			cursor.close();
		}
	}
	
	private String getMmsText(String id) 
	{
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try 
		{
			is = contentResolver.openInputStream(partURI);
			if (is != null) 
			{
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null)
				{
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {
		}
		finally 
		{
			if (is != null) 
			{
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return sb.toString();
	}
	
    private String GetMMSAddress()
	{
		String dstaddress = "address";

	    Cursor curPdu = contentResolver.query(Uri.parse("content://mms/sent"), null, null, null, null);
	    if (curPdu.moveToNext()) 
	    {
	    	String id = curPdu.getString(curPdu.getColumnIndex("_id"));
		    Uri uriAddr = Uri.parse("content://mms/"+id+"/addr");

		    Cursor curAddr = contentResolver.query(uriAddr, null, "type=137", null, null);
		    if (curAddr.moveToNext() )
		    {
		      Log.d(LOG_TAG, "moveToNext");
		      dstaddress = curAddr.getString(curAddr.getColumnIndex("address"));
		      if ( dstaddress.contentEquals("insert-address-token") )
		      {
		        Log.d(LOG_TAG, "equals insert-address-token");
		        curAddr = contentResolver.query(uriAddr, null, "type=151", null, null);
		        // type=137 발신번호. type=151 수신번호(나한테). type=130 BCC번호. type=129 CC번호
		        if (curAddr.moveToNext() )
		        {
		        	dstaddress = curAddr.getString(curAddr.getColumnIndex("address"));
		        	Log.d(LOG_TAG, "checkMMSMessages address: "+dstaddress);
		        }
		      }
		    }
	    }

		return dstaddress;
	}
}
