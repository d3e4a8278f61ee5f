/*
 * Singleton that gets or reuses a Firebase token, keeps it in its own preferences file, and
 * reports it to the configured handler and to every running Talrifen application. Each incoming
 * message, from Firebase or from an intent, becomes a TalrifenNotificationMessage. The
 * enableEvents field then routes it either to the handler's message callback plus an asynchronous
 * application event, or to the handler's notify callback. Registration, message and error events
 * reach applications under one event name with different reason values. getInstance() returns null
 * until createInstance or getInstance(Context) has run.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.ThreadUtils;

import java.util.Map;

public class TalrifenNotificationManager
{
	private static final String LOG_TAG = "NXNotificationManager";

	/**
	 * These keys hold the stored token and a flag that, when true, makes the next startup resend
	 * that token through onRegistered.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_REG_ID_UPDATED = "registration_id_updated";

	// Request code passed to the Play Services error dialog
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// static instance
	private static TalrifenNotificationManager INSTANCE = null;

	// fields
	private Context context;
	private TalrifenConfig config;
	/**
	 * Selects the path taken in handleMessage, and starts as false.
	 */
	private boolean enableEvents;

	// constructor
	private TalrifenNotificationManager(Context context, TalrifenConfig config)
	{
		this.context = context;
		this.config = config;
		this.enableEvents = false;
	}

	// static method - create/get instance
	public static synchronized TalrifenNotificationManager createInstance(Context context, TalrifenConfig config)
	{
		// create instance
		if(INSTANCE == null)
		{
			// The application context is kept so the singleton does not hold an activity. A later
			// call with other arguments returns the first instance unchanged.
			INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), config);
		}
		return INSTANCE;
	}

	public static synchronized TalrifenNotificationManager getInstance()
	{
		return INSTANCE;
	}

	public static TalrifenNotificationManager getInstance(Context context)
	{
		// create instance
		synchronized (TalrifenNotificationManager.class)
		{
			// get global settings
			Talrifen talrifen = Talrifen.getInstance();
			TalrifenResourceManager nrm = talrifen.getResourceManager();

			if(INSTANCE == null)
			{
				INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), nrm.getConfig());
			}
		}
		return INSTANCE;
	}

	public TalrifenConfig getConfig()
	{
		return config;
	}

	public boolean isEnableEvents()
	{
		return enableEvents;
	}

	public void setEnableEvents(boolean enableEvents)
	{
		this.enableEvents = enableEvents;
	}

	// Get projectid
	@Deprecated
	public String getProjectId()
	{
		return config.getNotificationConfig().getProjectId();
	}

	// Get projectnumber
	@Deprecated
	public String getProjectNumber()
	{
		return config.getNotificationConfig().getProjectNumber();
	}

	// Get apikey
	@Deprecated
	public String getApiKey()
	{
		return config.getNotificationConfig().getApiKey();
	}

	// Check notification is enabled
	public boolean isEnable()
	{
		return config.enableNotification();
	}

	// Get notificationHandler
	public TalrifenNotificationHandler getHandler()
	{
		return config.getNotificationHandler();
	}

	// Startup message system
	public void startup() throws TalrifenNotificationException
	{
		// When notifications are disabled in the config, nothing is registered or requested.
		if(! config.enableNotification()) return;
		
		// The flag is set by updateRegistrationId or by a failed onRegistered. The stored token is
		// resent, and onRegistered clears the flag on success.
		if(isUpdated())
		{
			String regId = getRegistrationId();

			// update push token to server
			onRegistered(regId);
		}
		else
		{
			String regId = getRegistrationId();
			// A stored token that needs no update is only sent to each application as a system
			// event, and the handler is not called.
			if (regId != null)
			{
				// push token
				callRegistrationMethod(regId);
			}
			else
			{
				// No stored token: request one asynchronously; the result arrives on the listener,
				// after startup has returned. Without a FirebaseApp (its library missing or not
				// initialized) no request can be made; that is reported like a failed request.
				try
				{
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
				{
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task)
					{
						// execute
						if(! task.isSuccessful())
						{
							onError(new TalrifenNotificationException("getInstanceId failed", task.getException()));
						}
						else
						{
							// get new Instance ID token
							String regId = task.getResult().getToken();

							// save registration ID
							storeRegistrationId(regId, false); // for tracking token update status

							// pass new regId to server
							try
							{
								onRegistered(regId);
							}
							catch (TalrifenNotificationException e)
							{
								// Storing the token again with the flag set makes the next startup
								// retry onRegistered, instead of asking Firebase again.
								storeRegistrationId(regId, true);
								
								onError(e);
							}
						}
					}
				});
				}
				catch (IllegalStateException | LinkageError e)
				{
					onError(new TalrifenNotificationException("getInstanceId failed", e));
				}
			}
		}
	}

	protected boolean fireNotificationEvent(Intent intent)
	{
		if(intent == null) return false;
		
		Bundle bundle = intent.getExtras();
		return fireNotificationEvent(bundle);
	}

	protected boolean fireNotificationEvent(Bundle extras)
	{
		if(extras == null) return false;
		
		// The Bundle constructor drops google.* and gcm.* keys and non-string values, so extras
		// holding only those give an empty map and false.
		TalrifenNotificationMessage message = new TalrifenNotificationMessage(extras);
		if(message.getMessages().size() <= 0) return false;
		
		return fireNotificationEvent(message);
	}

	protected boolean fireNotificationEvent(TalrifenNotificationMessage message)
	{
		Log.d(LOG_TAG, "fireNotificationEvent: message -> " + message.toJSONString());

		// check messages size
		if(message.getMessages().size() <= 0) return false;

		// call TalrifenNotificationEvent in background
		new AsyncTask<TalrifenNotificationMessage, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(TalrifenNotificationMessage... args)
			{
				TalrifenNotificationMessage message = args[0];

				// call onNotificationEvent method
				callNotificationEventMethod(message);

				return true;
			}
		}.execute(message);

		// True means the event was scheduled, not that any application received it, since delivery
		// runs on an AsyncTask thread.
		return true;
	}

	public String getRegistrationId()
	{
		SharedPreferences prefs = getPreferences();
		// Returns null until a token has been stored.
		return prefs.getString(PROPERTY_REG_ID, null);
	}

	public void updateRegistrationId(String regId)
	{
		// Setting the flag makes the next startup report this token through onRegistered.
		storeRegistrationId(regId, true);
	}

	public boolean handleMessage(RemoteMessage remoteMessage)
	{
		if(! isEnable()) return false;
		
		// Firebase messages skip the acceptance checks that the intent overload applies.
		return handleMessage(new TalrifenNotificationMessage(remoteMessage));
	}

	public boolean handleMessage(Intent intent)
	{
		if(! isEnable()) return false;
		
		if(intent == null) return false;
		
		Bundle extras = intent.getExtras();
		if(extras == null) return false;

		boolean result = false;

		// action
		String action = intent.getAction();
		// An intent is accepted if any one of these holds: its action starts with ACTION (as
		// DefaultHandler sets it), its extras carry KEY = true (as toBundle sets it), or it has a
		// non-empty "from" extra. A plain launch intent with none of these returns false.
		if(action != null && action.startsWith(TalrifenNotificationMessage.ACTION))
		{
			result = true;
		}

		// key
		if(! result)
		{
			if(intent.getExtras().getBoolean(TalrifenNotificationMessage.KEY, false))
			{
				result = true;
			}
		}

		// from
		if(! result)
		{
			String from = intent.getExtras().getString("from");
			if(from != null && from.length() > 0)
			{
				result = true;
			}
		}
		
		if(! result) return false;

		return handleMessage(new TalrifenNotificationMessage(extras));
	}

	public boolean handleMessage(TalrifenNotificationMessage message)
	{	
		if(message.getMessages().size() <= 0) return false;
		
		// The handler's message callback runs first. If it throws, the error is reported and no
		// application event fires.
		if(isEnableEvents())
		{
			// call default handler - onMessage
			try
			{
				onMessage(message);
			}
			catch(TalrifenNotificationException e)
			{
				onError(e);
				return false;
			}

			// call application event - fireNotificationEvent
			return fireNotificationEvent(message);
		}
		else
		{
			// call default handler - onNotify
			try
			{
				// The stored application context is passed, not a caller's context.
				onNotify(context, message);
			}
			catch(TalrifenNotificationException e)
			{
				onError(e);
				return false;
			}
			return true;
		}
	}

	// call getNotificationEvent method
	private void callNotificationEventMethod(TalrifenNotificationMessage message)
	{
		String functionName = "on_fire_onnotification";
		// The messages map is embedded as a JSON object, e.g.
		// {"reason":200,"messages":{"title":"Hi"}}.
		String parameters = "{\"reason\":200,\"messages\":" + message.toJSONString() + "}";

		Talrifen talrifen = Talrifen.getInstance();
		Map<String, TalrifenApplication> applications = talrifen.getApplications();
		// Every running application receives the same event, and with no applications nothing is
		// sent.
		for(String key : applications.keySet())
		{
			TalrifenApplication application = applications.get(key);
			application.sendApplicationEvent(functionName, parameters);
		}
	}

	// call registration method
	private void callRegistrationMethod(String regId)
	{
		Talrifen talrifen = Talrifen.getInstance();
		Map<String, TalrifenApplication> applications = talrifen.getApplications();
		for(String key : applications.keySet())
		{
			TalrifenApplication application = applications.get(key);
			application.sendSystemEvent("_setNotificationToken", regId);
		}
	}

	private boolean isUpdated()
	{
		SharedPreferences prefs = getPreferences();
		// Defaults to false when the flag was never stored.
		return prefs.getBoolean(PROPERTY_REG_ID_UPDATED, false);
	}

	// Check the device to make sure it has the Google Play Services APK. If
	// it doesn't, display a dialog that allows users to download the APK from
	// the Google Play Store or enable it in the device's system settings.
	private boolean checkPlayServices()
	{
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
			{
				final TalrifenActivity activity = TalrifenActivity.getInstance();
				if(activity != null)
				{
					ThreadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
						}
					});
				}
			}
			else
			{
				Log.e(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private SharedPreferences getPreferences()
	{
		SharedPreferences pref = null;
		// This private file is separate from the "talrifen" file used by
		// TalrifenNotificationUtils.
		pref = context.getSharedPreferences("talrifen-notification", Context.MODE_PRIVATE);
		return pref;
	}

	@SuppressWarnings("unused")
	private int getAppVersion()
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			onError(new TalrifenNotificationException(e));
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void storeRegistrationId(String regId)
	{
		storeRegistrationId(regId, true);
	}

	private void storeRegistrationId(String regId, boolean updated)
	{
		SharedPreferences prefs = getPreferences();

		SharedPreferences.Editor editor = prefs.edit();
		// The token and the flag are written together with commit, which finishes writing before
		// it returns.
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putBoolean(PROPERTY_REG_ID_UPDATED, updated);
		editor.commit();
	}

	protected void onError(TalrifenNotificationException e)
	{
		Log.e(LOG_TAG, "onError: " + e.getLocalizedMessage(), e);

		// The handler is told first, then every application gets a reason 300 event carrying the
		// localized message.
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if(handler != null)
		{
			handler.error(e);
		}
		
		// fire notification event
		String functionName = "on_fire_onnotification";
		String parameters = "{\"reason\":300,\"messages\":\"\",\"error\":\"" + e.getLocalizedMessage() + "\"}";

		Talrifen talrifen = Talrifen.getInstance();
		Map<String, TalrifenApplication> applications = talrifen.getApplications();
		for(String key : applications.keySet())
		{
			TalrifenApplication application = applications.get(key);
			application.sendApplicationEvent(functionName, parameters);
		}
	}

	protected void onRegistered(String regId) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if(handler != null)
		{
			handler.registered(regId);
		}
		
		// fire notification event
		String functionName = "on_fire_onnotification";
		// The token is reported under reason 100 as a JSON string.
		String parameters = "{\"reason\":100,\"messages\":\"\",\"token\":\"" + regId + "\"}";

		Talrifen talrifen = Talrifen.getInstance();
		Map<String, TalrifenApplication> applications = talrifen.getApplications();
		for(String key : applications.keySet())
		{
			TalrifenApplication application = applications.get(key);
			application.sendApplicationEvent(functionName, parameters);
		}

		// The flag is cleared only after the handler and the applications were called. An
		// exception from the handler skips this and leaves the flag as it was.
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_REG_ID_UPDATED, false);
		editor.commit();
	}

	@Deprecated
	protected void onUnregistered(String regId) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if(handler != null)
		{
			handler.unregistered(regId);
		}
		
		// fire notification event
		String functionName = "on_fire_onnotification";
		// Concatenating null yields the text null, so the token field is the JSON literal null.
		String parameters = "{\"reason\":110,\"messages\":\"\",\"token\":" + null + "}";

		Talrifen talrifen = Talrifen.getInstance();
		Map<String, TalrifenApplication> applications = talrifen.getApplications();
		for(String key : applications.keySet())
		{
			TalrifenApplication application = applications.get(key);
			application.sendApplicationEvent(functionName, parameters);
		}
	}

	protected void onMessage(TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if(handler != null)
		{
			handler.message(message);
		}
	}

	protected void onNotify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		// Delegates only when the config supplies a handler; otherwise the call does nothing.
		if(handler != null)
		{
			handler.notify(context, message);
		}
	}
}
