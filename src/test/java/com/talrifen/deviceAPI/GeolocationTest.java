package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Geolocation getCurrentPosition on the platform LocationManager (the code uses no Play services). */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest
{
	private TalrifenActivity activity;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		DeviceApi.grant(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		exec(activity, "{\"id\":\"geo\",\"div\":\"Geolocation\",\"method\":\"constructor\"}");
	}

	@Test
	public void getCurrentPositionSendsTheLocation() throws Exception
	{
		// an accuracy that is not a number ends that request only
		exec(activity, "{\"id\":\"geo\",\"div\":\"Geolocation\",\"method\":\"getCurrentPosition\",\"params\":{\"Accuracy\":\"true\",\"Timeout\":\"5000\"}}");
		ShadowLocationManager locations = requestPosition(5000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setAltitude(38);
		fix.setAccuracy(5);
		fix.setTime(1700000000000L);
		locations.simulateLocation(fix);

		JSONObject position = event("geo, _onrecvsuccess");
		JSONObject coords = position.getJSONObject("coords");
		assertEquals(37.5665, coords.getDouble("latitude"), 1e-9);
		assertEquals(126.978, coords.getDouble("longitude"), 1e-9);
		assertEquals(38, coords.getDouble("altitude"), 1e-9);
		assertEquals(5, coords.getDouble("accuracy"), 1e-6);
		assertEquals("1", position.getString("sourcetype"));
		assertEquals(1700000000000L, position.getLong("timestamp"));
	}

	@Test
	public void getCurrentPositionTimesOutAtTheTimeout() throws Exception
	{
		requestPosition(1000);
		// the listeners and the timeout's timer start together
		long start = System.currentTimeMillis();
		JSONObject error = event("geo, _onrecverror");
		long elapsed = System.currentTimeMillis() - start;
		assertEquals(4002, error.getInt("errorcode"));
		// checked every 200 ms: not before the timeout, and well before 2.5 times it
		assertTrue("timed out after " + elapsed + " ms", elapsed >= 1000 && elapsed < 2000);
	}

	/** getCurrentPosition with the timeout, until the GPS listener is registered. */
	private ShadowLocationManager requestPosition(int timeout) throws InterruptedException
	{
		exec(activity, "{\"id\":\"geo\",\"div\":\"Geolocation\",\"method\":\"getCurrentPosition\",\"params\":{\"Accuracy\":\"2\",\"Timeout\":\"" + timeout + "\"}}");
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		TestSupport.until(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		return locations;
	}
}
