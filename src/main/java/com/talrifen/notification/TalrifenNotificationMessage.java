package com.talrifen.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * String key/value view of a push message, built from a RemoteMessage, a Bundle or JSON.
 */
public class TalrifenNotificationMessage
{
	private static final String LOG_TAG
		= new String("NXNotificationMessage");

	public static final String ACTION
		= "OPEN_TALRIFEN_ACTIVITY";

	public static final String KEY
		= "talrifen_notification_message";

	protected RemoteMessage remoteMessage;
	protected String from;
	protected Map<String, String> messages;

	// Default constructor
	public TalrifenNotificationMessage()
	{
		messages = new HashMap<String, String>();
	}

	// Construct Talrifen RemoteMessage
	public TalrifenNotificationMessage(String from, JSONObject obj)
	{
		this.from = from;
		messages = new HashMap<String, String>();

		fromJSONObject(obj);
	}

	// Construct Talrifen RemoteMessage
	public TalrifenNotificationMessage(String from, String jsonString)
	{
		this.from = from;
		messages = new HashMap<String, String>();

		fromJSONString(jsonString);
	}

	// Extract remoteMessage from GCM message 
	public TalrifenNotificationMessage(RemoteMessage remoteMessage)
	{
		this.remoteMessage = remoteMessage;
		this.from = this.remoteMessage.getFrom();
		// Uses the RemoteMessage's data map directly instead of copying it into a new HashMap.
		this.messages = this.remoteMessage.getData();
	}

	// Extract remoteMessage from message extras 
	public TalrifenNotificationMessage(Bundle bundle)
	{
		messages = new HashMap<String, String>();

		Iterator<String> iter = bundle.keySet().iterator();
		while(iter.hasNext())
		{ 
			// key
			String key = iter.next();

			// value
			Object obj = bundle.get(key);
			// Non-string extras, including the boolean KEY flag added by toBundle, are dropped.
			if(! (obj instanceof String)) continue;

			String value = (String)obj;
			// Launch-configuration keys are excluded so a push payload cannot carry them into the
			// message map.
			if(key.equals("KeyName")
					|| key.equals("StartupURL")
					|| key.equals("ProjectURL")
					|| key.equals("BootstrapURL")
					|| key.equals("AdlURL")
					|| key.equals("StartupFilename")
					|| key.equals("script"))
			{
				// skip
			}
			else if(key.equals("from"))
			{
				this.from = value;
			}
			else if(key.startsWith("google.") 	// google.*
					|| key.startsWith("gcm.")	// gcm.*
					|| key.equals("message_type")
					|| key.equals("collapse_key"))
			{
				// skip: remove useless google/gcm stuff like google.* or gcm.*
			}
			else
			{
				messages.put(key, value);
			}
		}
	}

	// Create bundle from messages
	public Bundle toBundle()
	{
		Bundle bundle = null;
		// A message from a RemoteMessage is rebuilt from its full intent extras, not from the
		// messages map.
		if(remoteMessage != null)
		{
			// to intent
			Intent intent = remoteMessage.toIntent();

			// to bundle
			bundle = intent.getExtras();
		}
		else
		{
			bundle = new Bundle();

			// from
			if(this.from != null)
			{
				bundle.putString("from", this.from);
			}

			// messages
			if(this.messages != null)
			{
				Iterator<String> iter = messages.keySet().iterator();
				while(iter.hasNext())
				{
					String key = iter.next();
					String value = messages.get(key);

					// to bundle
					bundle.putString(key, value);
				}
			}
		}

		// Set KEY flag message
		bundle.putBoolean(KEY, true);

		return bundle;
	}

	// Convert Talrifen RemoteMessage to JSON String
	public String toJSONString()
	{
		return toJSONObject().toString();
	}

	// Convert Talrifen RemoteMessage to JSON Object
	public JSONObject toJSONObject()
	{
		JSONObject obj = new JSONObject();

		Iterator<String> iter = messages.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			String value = messages.get(key);
			try
			{
				obj.put(key, value);
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
		return obj;
	}

	// Convert JSON String to Talrifen RemoteMessage
	public void fromJSONString(String str)
	{
		// Null input leaves messages unchanged; invalid JSON is logged and also leaves them
		// unchanged.
		if(str == null) return;

		JSONTokener token = new JSONTokener(str);
		try
		{
			Object obj = token.nextValue();
			// A top-level array or scalar is ignored.
			if(obj instanceof JSONObject)
			{
				// from JSON Object
				fromJSONObject((JSONObject)obj);
			}
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		}
	}

	// Convert JSON Object to Talrifen RemoteMessage
	public void fromJSONObject(JSONObject obj)
	{
		Iterator<String> iter = obj.keys();
		while(iter.hasNext())
		{
			String key = iter.next();

			// get string value
			String value = null;
			try
			{
				// getString converts numbers and booleans to text; if that fails the key is stored
				// with a null value.
				value = obj.getString(key);
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}

			//save string value
			this.messages.put(key, value);
		}
	}

	// Get remote message
	public RemoteMessage getRemoteMessage()
	{
		return this.remoteMessage;    	
	}

	// Get from
	public String getFrom()
	{
		return this.from;
	}

	// Get messages
	public Map<String, String> getMessages()
	{
		return this.messages;    	
	}
}
