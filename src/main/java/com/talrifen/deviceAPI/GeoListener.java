/*
 * Serves two location requests from the script side through the plugin interface: a one-shot
 * getCurrentPosition, and a periodic watchStart that runs until watchStop or release ends it. Each
 * request first checks that GPS is enabled. It then creates a Compass and the shared position
 * JSON, and posts a Callrun to the UI thread. Callrun registers a LocationListener on every
 * enabled provider and starts a Timer. The listeners only store the latest fix; the timer tasks
 * read it and push it out as a _onrecvsuccess event, while failures go out as _onrecverror through
 * errorevent. A non-null mHeading marks a request in progress, and the stop methods reset it along
 * with the managers, the timer and position.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoListener extends TalrifenPlugin {
	private static final String LOG_TAG = "GeoListener";
	
	/**
	 * Non-null while a request runs; both start methods return early while it is set, so a second
	 * request is ignored until a stop method clears it.
	 */
	private Compass mHeading = null;
	private LocationManager mLocMWatchStart = null;
	private LocationManager mLocMGetCurrentPosition = null;
	/**
	 * Latest fix stored by each listener through the synchronized success methods and read by the
	 * timer tasks.
	 */
	private Location mLocationWatchStartLoc = null;
	private Location mGetCurrentPositionLoc = null;

	/**
	 * Source type sent with each fix: the listeners set "2" for the network provider and "1" for
	 * any other provider.
	 */
	private String mSourcesTypeWatchStart =  "";
	private String mSourcesTypeGetCurrentPosition =  "";

	/**
	 * Enabled providers captured by watchStart; a non-null value also lets sendLocationInfo fall
	 * back to last known locations.
	 */
	List<String> mWatchStartLastProvider = null;
	
	private Timer timer                    = null;
	
	/**
	 * Event payload reused for every send; it is created at each start and nulled by the stop
	 * methods, so sendLocationJs needs a request in progress.
	 */
	private JSONObject position				= null;

	private static int m_nAccuracy = 0;
	private Thread thread = null;

	/**
	 * Selects which branch Callrun.run takes; executeGeoListener sets it before the request
	 * starts.
	 */
	private String method = null;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public GeoListener(String objectId) {
		super(objectId);
	}
	
	@Override
	public void init(JSONObject paramObject) {
		
	}

	@Override
	public void release(JSONObject paramObject) {
		// Ends any watch so its timer and listener do not outlive the plugin.
		stopWatchStart();
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		// The method argument is ignored and the operation name is read from paramObject; without
		// permissions the request goes to the permission manager, and the same payload is expected
		// back in onPermissionGranted.
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(getClass());

		if (!npm.hasPermissions()) {
			npm.permissionrunUiThread();
		}
		else {
			executeGeoListener(paramObject);
		}
	}

	private void executeGeoListener(JSONObject paramObject)
	{
		try {
			// A missing key throws JSONException and a non-integer Accuracy throws
			// NumberFormatException from the start methods; both are only logged here, so no error
			// event reaches the caller.
			String method = paramObject.getString("method");

			if(method.equals("getCurrentPosition")) {
				String enableHighAccuracy = "";
				String timeout = "";
				setMethod("getCurrentPosition");
				JSONObject params = paramObject.getJSONObject("params");

				enableHighAccuracy =  params.getString("Accuracy");
				timeout = params.getString("Timeout");
				getCurrentLocation(enableHighAccuracy, timeout);
			}
			else if(method.equals("watchStart")){
				String intervalTime  =  "";
				String accuracy = "";
				setMethod("watchStart");
				JSONObject params = paramObject.getJSONObject("params");

				intervalTime = params.getString("IntervalTime");
				accuracy = params.getString("Accuracy");
				watchStart(intervalTime, accuracy);

			}
			else if(method.equals("watchStop")){
				stopWatchStart();
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		String method = null;
		try {
			method = paramObject.getString("method");

			// A denial is reported as code 3, which errorevent turns into 4002 with the time-out
			// message; a JSONException here is only logged, and the payload still goes on to
			// executeGeoListener.
			if (method.equals("permissiondeny")) {
				errorevent("", 3);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		executeGeoListener(paramObject);
	}

	/**
	 * Tick counter for the getCurrentPosition timer, static so every instance shares it; it is
	 * reset to 1 at each request.
	 */
	public static int _count = 1;
	private void getCurrentLocation(String accuracy, final String time)
	{
		if(mHeading != null)
			return;
		
		mLocMGetCurrentPosition = (LocationManager)getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; if it is off, code 2 (4003) is sent even when other
		// providers are enabled.
		if(!mLocMGetCurrentPosition.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.d(LOG_TAG, " GPS Off");
			errorevent("provider", 2);
			return;
		}
		
		// The accuracy string must be an integer or NumberFormatException ends the request, before
		// it is marked in progress. The value is stored statically and shared across instances.
		m_nAccuracy = Integer.valueOf(accuracy);
		position = new JSONObject();
		// Setting mHeading here marks the request busy before the UI-thread work runs; the compass
		// itself is started later in Callrun.run.
		mHeading = new Compass(getManager().getActivity());
		
		List<String> providers = mLocMGetCurrentPosition.getProviders(true);
		Log.d(LOG_TAG, "provider      ====>  "+ providers.size());
		
		_count =1;
		callrunUiThread(providers, time);
		
	}

	private void watchStart(String strTime, String strAccuracy)
	{
		if(mHeading != null)
			return;
		
		mLocMWatchStart = (LocationManager)getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);

		if(!mLocMWatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.d(LOG_TAG, " GPS Off");
			errorevent("provider", 2);
			return;
		}
		
		m_nAccuracy = Integer.valueOf(strAccuracy);
		position = new JSONObject();
		mHeading = new Compass(getManager().getActivity());
		
		mWatchStartLastProvider = mLocMWatchStart.getProviders(true);
		// Unlike getCurrentPosition, the compass is started here rather than in Callrun.run.
		mHeading.Start();
		callrunUiThread(mWatchStartLastProvider, strTime);
		
	}
	
	private void stopWatchStart()
	{
		if (mLocMWatchStart != null)
		{
			mLocMWatchStart.removeUpdates(WatchStartLocListener);
			mLocMWatchStart=null;
		}
		
		if(timer != null)
		{
			timer.cancel();
			timer=null;
		}
		
		// mHeading, the busy marker, is reset only when Compass.mSensorManager is non-null.
		if(mHeading != null && Compass.mSensorManager != null) {
			mHeading.Stop();
			mHeading = null;
		}
		
		if(position != null)
		{
			position=null;
		}
	}
	
	
	/**
	 * A fresh fix is sent as is. With none yet, a watch sends the last known GPS location, else
	 * the last known network one, tagged "1" or "2"; if neither exists, nothing is sent for that
	 * tick.
	 */
	private void sendLocationInfo(Location loc, String sourcesType)
	{
		if(loc != null)
		{
			Log.d(LOG_TAG, "get cur loc");
			sendLocationJs(loc, sourcesType);
		}
		else if(mWatchStartLastProvider != null)
		{
			Log.d(LOG_TAG, "get watch loc");
			Location Lastlocation =  null;
			String _sourcesType = "";
			Lastlocation = mLocMWatchStart.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(Lastlocation == null)
			{
				Lastlocation = mLocMWatchStart.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(Lastlocation != null)
				{
					_sourcesType = "2";
				}
			}
			else
			{
				_sourcesType = "1";
			}
			
			if(Lastlocation != null)
			{
				sendLocationJs(Lastlocation, _sourcesType);
				
			}
			
		}
	}
	
	
	/**
	 * Fills the shared position object and sends it; the heading comes from the compass at send
	 * time, not from the fix.
	 */
	private void sendLocationJs(Location loc, String type) {

		JSONObject coords = new JSONObject();
		float heading = mHeading.getHeading();
		Log.i(LOG_TAG, "latitude : " + loc.getLatitude() + " longitude : "
				+ loc.getLongitude() + " altitude : " + loc.getAltitude() + " heading : " + heading
				+ " speed : " + loc.getSpeed());

		try {
			coords.put("latitude", loc.getLatitude());
			coords.put("longitude", loc.getLongitude());
			coords.put("altitude", loc.getAltitude());
			coords.put("heading", heading);
			coords.put("speed", loc.getSpeed());
			coords.put("accuracy", loc.getAccuracy());
			coords.put("altitudeaccuracy", "0");

			position.put("coords", coords);
			position.put("sourcetype", type);
			// Network fixes are stamped with the current wall-clock time, others with the fix's
			// own time in milliseconds.
			if(type.equals("2"))
				position.put("timestamp", System.currentTimeMillis());
			else
				position.put("timestamp", loc.getTime());

			getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", position.toString());
		} catch (JSONException e) {
		}
	}

	/**
	 * Although a Thread subclass, it is passed as a Runnable to runOnUiThread, so run executes on
	 * the UI thread and no new thread starts.
	 */
	private class Callrun extends Thread {
		private List<String> providers = null;
		private String time = "";

		public Callrun(List<String> provider, String time) {
			providers = provider;
			this.time = time;
		}

		public void run() {

			if (getMethod().equals("getCurrentPosition")) {
				mHeading.Start();
				// Each enabled provider gets the same listener with zero minimum time and
				// distance, so every fix overwrites the stored one.
				if(providers.size() > 0 && mLocMGetCurrentPosition != null)
				{

					for (String provider : providers) {
						mLocMGetCurrentPosition.requestLocationUpdates(provider, 0, 0, GetCurrentPositionListener);
					}
				}
				else
				{
					errorevent("provider", 2);
					return;
				}
				
				// Polls every 200 ms, starting after 200 ms. With Timeout "1000", the ticks from
				// 200 to 1000 ms carry _count 1 to 5, and none of them exceeds 1000. At 1200 ms,
				// 6*200 = 1200 > 1000, so code 3 is sent unless a fix arrived first.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						if(mGetCurrentPositionLoc != null)
						{
							Log.d(LOG_TAG, "Success get location=>"+mGetCurrentPositionLoc);
							sendLocationInfo(mGetCurrentPositionLoc, mSourcesTypeGetCurrentPosition);// 이벤트
							stopGetCurrentPosition();// 이벤트 보내주고 리스너 중지한다.
							this.cancel();// 타이머 중지
							Log.d(LOG_TAG, "Success get location END");
							return;
						}
						
						// timeout 보다 시간이 경과하면
						if(_count*200 > Integer.valueOf(time))
						{
							Log.d(LOG_TAG, "Fail get location");
							errorevent("provider", 3);// 이벤트
							stopGetCurrentPosition();// 이벤트 보내주고 리스너 중지한다.
							this.cancel();// 타이머 중지
							Log.d(LOG_TAG, "Fail get location END");
						}
						
						_count++;
					}
				}, 200, 200);
			} else if (getMethod().equals("watchStart")) {
				// When no provider is enabled an error is sent, but the timer still starts, so
				// sendLocationInfo can still send last known locations.
				if(mWatchStartLastProvider.size() > 0 && mLocMWatchStart != null)
				{

					for (String provider : providers) {
						mLocMWatchStart.requestLocationUpdates(provider, 0, 0, WatchStartLocListener);
					}
					
				}
				else
				{
					errorevent("provider", 2);
				}
				
				timer = new Timer();
				// Sends at once, then every IntervalTime milliseconds; a non-numeric value throws
				// NumberFormatException, and a zero or negative period makes Timer throw
				// IllegalArgumentException, both on the UI thread.
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						sendLocationInfo(mLocationWatchStartLoc, mSourcesTypeWatchStart);
						
					}
				}, 0, Long.parseLong(String.valueOf(time)));
				
			} else {
				Log.d(LOG_TAG, "error");
			}
			super.run();
		}

	}

	public void callrunUiThread(List<String> provider, String time) {
		getManager().getActivity().runOnUiThread(new Callrun(provider, time));
	}

	/**
	 * Maps accuracy levels 0, 1 and 2 to low, medium and high; any other value leaves the criteria
	 * accuracy unset.
	 */
	private Criteria getCriteria(int nAccuracy)
	{
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		switch(nAccuracy)
		{
		case 0 :
			criteria.setAccuracy(Criteria.ACCURACY_LOW);
			break;
		case 1 :
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			break;
		case 2 :
			try
			{
				criteria.setAccuracy(Criteria.ACCURACY_HIGH);
			}
			catch(Exception e)
			{
				
			}
			break;
			
		}
		
		return criteria;
		
	}

	/**
	 * Clears watch and current-position state alike, then releases the compass and the payload;
	 * the timer task calls it after a success or a time-out and cancels itself, since the timer
	 * field is not touched here.
	 */
	public void stopGetCurrentPosition()
	{
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		if (mLocMWatchStart != null)
		{
			mLocMWatchStart.removeUpdates(WatchStartLocListener);
			mLocMWatchStart=null;
		}
		if (mLocMGetCurrentPosition != null)
		{
			mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
			mLocMGetCurrentPosition=null;
		}
		if (mGetCurrentPositionLoc != null)
		{
			mGetCurrentPositionLoc=null;
		}
		
		if(mHeading != null && Compass.mSensorManager != null) {
			mHeading.Stop();
			mHeading = null;
		}
		
		if(position != null)
		{
			position=null;
		}
	}
	
	/**
	 * Called from the listener callbacks; synchronized on this GeoListener so the location and the
	 * source type are written together.
	 */
	private synchronized void successWatchStart(Location loc, String sourcetype)
	{
		mLocationWatchStartLoc = loc;
		mSourcesTypeWatchStart = sourcetype;
	}
	private synchronized void successGetCurrentPosition(Location loc, String sourcetype)
	{
		mGetCurrentPositionLoc = loc;
		mSourcesTypeGetCurrentPosition = sourcetype;
		
	}

	/**
	 * Codes 0 and 1 map to 4001, 2 maps to 4003, and 3 maps to 4002.
	 * Any other code sends errorcode 0 with an empty message. onStatusChanged passes the provider
	 * status value straight through as the code.
	 */
	private void errorevent(String provider, int code) {
		JSONObject paramObj = new JSONObject();
		String errorMsg = "";
		int errorCode = 0;
		try {
			switch (code) {
			case 0:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case 1:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case 2:
				errorCode = 4003;
				errorMsg = "Device provider disable";
				break;
			case 3 :
				errorCode = 4002;
				errorMsg = "Time out";
			default:
				break;
			}

			paramObj.put("errorcode", errorCode);
			paramObj.put("errormsg", errorMsg);
			getApplication().sendDeviceEvent(getObjectId(),"_onrecverror",paramObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Watch-mode listener: fixes are only stored here, and the periodic timer task sends them.
	 */
	LocationListener WatchStartLocListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {

			// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are the provider status values 0 and 1,
			// which errorevent maps to 4001.
			if(status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				errorevent(provider, status);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {

			// Re-registers on every currently enabled provider, so a provider turned on or off
			// during a watch changes which sources feed it.
			List<String> changeProvider =
					mLocMWatchStart.getProviders(true);

			Log.d(LOG_TAG, " changeProvider provider : " + changeProvider.size());
			for (String prov : changeProvider) {
				mLocMWatchStart.requestLocationUpdates(prov, 0, 0, WatchStartLocListener);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

			List<String> changeProvider =
					mLocMWatchStart.getProviders(true);

			Log.d(LOG_TAG, " changeProvider provider : " + changeProvider.size());
			for (String prov : changeProvider) {
				mLocMWatchStart.requestLocationUpdates(prov, 0, 0, WatchStartLocListener);
			}

		}

		@Override
		public void onLocationChanged(Location location) {
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				mSourcesTypeWatchStart = "2";
			} else {
				mSourcesTypeWatchStart = "1";
			}
			successWatchStart(location, mSourcesTypeWatchStart);
		}
	};
	
	/**
	 * Ignores provider enable and disable; the timer's time-out ends the request instead.
	 */
	LocationListener GetCurrentPositionListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			if(status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				
				errorevent(provider, status);
				
			}
			
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				mSourcesTypeGetCurrentPosition = "2";
			} else {
				mSourcesTypeGetCurrentPosition = "1";
			}
			successGetCurrentPosition(location, mSourcesTypeGetCurrentPosition);
			
		}
	};
}
