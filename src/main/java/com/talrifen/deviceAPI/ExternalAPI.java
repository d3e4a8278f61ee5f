/*
 * Checks whether another installed app is present and sends it API calls by broadcast, then relays
 * that app's broadcast reply back to the caller as a device event. init registers receiver for
 * this app's "<package>.extAPI" action. execute runs a request only when permissions are held;
 * otherwise the permission manager later calls onPermissionGranted. executeExternal dispatches on
 * the "method" key either to isAccessible, which reports presence, or to execExtAPI, which reports
 * presence and then sends the broadcast. The reply reaches receiver on its own and is sent on as
 * "_onrecvdata", so init must have run before any reply can be delivered.
 */
package com.talrifen.deviceAPI;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPI extends TalrifenPlugin {
	private final static String LOG_TAG = "ExternalAPI";

	public ExternalAPI(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject) {
		// The action is the current package name plus ".extAPI", the same string execExtAPI sends
		// as "sender", so the other app can answer on it.
		IntentFilter intentFilter = new IntentFilter(getCurPackageName() + ".extAPI");
		// The reply comes from the other app: from Android 13 on, the receiver says it is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getManager().getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			getManager().getActivity().registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void release(JSONObject paramObject) {
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		// When permissions are missing, the request goes to the permission manager and resumes
		// through onPermissionGranted with the same paramObject.
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(getClass());

		if (npm.hasPermissions() == false) {
			npm.permissionrunUiThread();
			return;
		}

		// The method argument is not used; executeExternal reads the method name from paramObject.
		executeExternal(paramObject);
	}
	
	private void executeExternal(JSONObject paramObject) {
		try {
			// Unknown method names fall through with no event, and a missing key throws
			// JSONException, which is only printed, so the caller gets no reply in either case.
			String method = paramObject.getString("method");
			final JSONObject _params = paramObject.getJSONObject("params");

			if (method.equals("isAccessible")) {
				String strApplicationID = _params.getString("appID");
				isAccessible(strApplicationID);
			} else if (method.equals("execExtAPI")) {
				final String recvID = _params.getString("recvID");
				final String appID = _params.getString("appID");
				final String apiname = _params.getString("apiname");
				final String params = _params.getString("params");

				execExtAPI(recvID, appID, apiname, params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		executeExternal(paramObject);
	}
	
	private String getCurPackageName() {
		ActivityManager activityManager = (ActivityManager) getManager().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the package of the top activity in the most recent running task; get(0) needs the
		// returned list to be non-empty.
		String packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
		return packageName;
	}

	/**
	 * Created with the instance, so it already exists when init registers it. Each reply is
	 * forwarded with reason "1" and the reply's own recvID, which lets the caller match it to its
	 * execExtAPI call.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "ExternalAPI receiver RECEIVED!!!!");
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("eventid", "onrecvdata");
				jsonObject.put("reason", "1");
				// A missing extra leaves its key out of the event, because JSONObject.put with a
				// null value removes the key.
				jsonObject.put("recvid", intent.getStringExtra("recvID"));
				jsonObject.put("recvdata", intent.getStringExtra("recvdata"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getApplication().sendDeviceEvent(getObjectId(), "_onrecvdata", jsonObject.toString());
		}
	};

	/**
	 * Scans the installed-application list (flags 0) for an exact package-name match and stops at
	 * the first hit; it returns false when no listed package matches.
	 */
	private boolean _isAccessible(String packagename){
		boolean ret = false;
		PackageManager pm = getManager().getActivity().getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		Iterator<ApplicationInfo> i = appList.iterator();

		while(i.hasNext())
		{
			ApplicationInfo app = i.next();
			if(app.packageName.equals(packagename))
			{
				Log.i(LOG_TAG, "applist, " + app.packageName + " class name is : " + app.className + "\n uid is : " + String.valueOf(app.uid));
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Success carries reason "0" and empty recvid/recvdata; failure carries error code 1601.
	 */
	public void isAccessible(String strApplicationID) {
		boolean ret = _isAccessible(strApplicationID);
		JSONObject jsonObject = new JSONObject();
		if(ret) {
			try {
				jsonObject.put("eventid", "onsuccess");
				jsonObject.put("reason", "0");
				jsonObject.put("recvid", "");
				jsonObject.put("recvdata", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());
		} else {
			try {
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", "1601");
				jsonObject.put("errormsg", "external module is NOT accessible");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getApplication().sendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
		}
	}
	
	public void execExtAPI(String recvID, String appID, String apiname, String params) {
		Log.i(LOG_TAG, "recvID=>"+recvID);
		Log.i(LOG_TAG, "appID=>"+appID);
		Log.i(LOG_TAG, "apiname=>"+apiname);
		Log.i(LOG_TAG, "params=>"+params);
		
		try {
			if(!_isAccessible(appID)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", "1601");
				jsonObject.put("errormsg", "external module is NOT accessible");
				getApplication().sendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
			} else {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("eventid", "onsuccess");
				jsonObject.put("reason", "1");
				jsonObject.put("recvid","");
				jsonObject.put("recvdata","");
				getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());
				
				// The action and the explicit package both come from appID, so only that app
				// receives the call; "sender" tells it which action to reply on.
				Intent callExtAPI = new Intent(appID + ".extAPI");
				callExtAPI.setPackage(appID);
				callExtAPI.putExtra("sender", getCurPackageName() + ".extAPI");
				callExtAPI.putExtra("recvID", recvID);
				callExtAPI.putExtra("apiname", apiname);
				callExtAPI.putExtra("params", params);
				getManager().getActivity().sendBroadcast(callExtAPI);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
