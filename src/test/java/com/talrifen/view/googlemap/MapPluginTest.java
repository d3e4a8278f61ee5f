package com.talrifen.view.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.view.TalrifenLayout;

import host.Start;
import libtalrifen.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine creates a "GoogleMap" plugin view and drives it through TalrifenPluginUtils,
 * on the stand-ins of Play services (stubs/java/playservices) and of Google's geocoding service
 * (stubs/java/geocoding).
 */
@RunWith(RobolectricTestRunner.class)
public class MapPluginTest
{
	private TalrifenActivity activity;
	private TalrifenMapManager manager;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		TalrifenLayout layout = Start.layout(activity);
		manager = (TalrifenMapManager) layout.createPluginView("GoogleMap", 9L, 0L, new Rect(0, 0, 300, 200), null);
	}

	/** Loads the map and waits until Play services has made it ready. */
	private TalrifenMapView load(String params) throws Exception
	{
		TalrifenPluginUtils.callMethod(manager, "load", params, true);
		TalrifenMapView mapView = ReflectionHelpers.getField(manager, "talrifenMapView");
		assertTrue(TestSupport.until(() -> ReflectionHelpers.getField(mapView, "googleMap") != null));
		return mapView;
	}

	/** Runs the main looper until the engine got a map event with the id, and returns the first. */
	private static String awaitMapEvent(String eventId) throws InterruptedException
	{
		String text = "\"eventid\":\"" + eventId + "\"";
		TestSupport.until(() -> Engine.calls("nativeSendWrapperEvent").toString().contains(text));
		for (String call : Engine.calls("nativeSendWrapperEvent"))
		{
			if (call.contains(text))
			{
				return call;
			}
		}
		throw new AssertionError("no " + eventId + " event; engine got " + Engine.calls());
	}

	@Test
	public void loadAndMarkerReachTheEngineAsMapEvents() throws Exception
	{
		TalrifenMapView mapView = load("{\"nLatitude\":37.5,\"nLongitude\":127.25,\"constViewMode\":0,\"nZoomLevel\":12,\"bUseSensor\":false}");
		// the map's fragment is in the manager
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(manager.getId());
		assertTrue(String.valueOf(fragment), fragment instanceof SupportMapFragment);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onload\",\"centerlocation\":"
				+ "{\"latitude\":37.5,\"longitude\":127.25},\"coordinates\":{},\"viewmode\":0,\"zoomlevel\":12})", awaitMapEvent("onload"));

		TalrifenPluginUtils.callMethod(manager, "Marker", "{\"itemName\":\"m1\",\"nLatitude\":35.25,\"nLongitude\":129.5,"
				+ "\"text\":\"here\",\"visible\":true,\"imageurl\":\"\",\"draggable\":true}", true);
		assertTrue(TestSupport.until(() -> !mapView.MarkerItemList.isEmpty()));
		Marker marker = mapView.MarkerItemList.get(0).get("m1");
		assertNotNull(marker);
		// the user drags it: the map reports where it ended
		mapView.onMarkerDragEnd(marker);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onmapdragend\",\"location\":"
				+ "{\"latitude\":35.25,\"longitude\":129.5}})", awaitMapEvent("onmapdragend"));
	}

	@Test
	public void loadWithArgumentsThatAreNotJsonLoadsWithDefaults() throws Exception
	{
		load("");
		awaitMapEvent("onload");
	}

	@Test
	public void aShapeWithOnePointPansToIt() throws Exception
	{
		TalrifenMapView mapView = load("{\"nLatitude\":0,\"nLongitude\":0,\"constViewMode\":0,\"nZoomLevel\":5,\"bUseSensor\":false}");

		TalrifenPluginUtils.callMethod(manager, "Polygon", "{\"itemName\":\"p\",\"nLatitude\":[10.5],\"nLongitude\":[20.5],"
				+ "\"visible\":true,\"linecolor\":\"#FF0000\",\"linewidth\":2,\"fillbrushcolor\":\"#8000FF00\"}", true);
		TalrifenPluginUtils.callMethod(manager, "Polyline", "{\"itemName\":\"l\",\"nLatitude\":[30.5],\"nLongitude\":[40.5],"
				+ "\"visible\":true,\"linecolor\":\"#0000FF\",\"linewidth\":3}", true);
		assertTrue(TestSupport.until(() -> !mapView.PolylineItemList.isEmpty()));
		assertEquals(1, mapView.PolygonItemList.size());
		// the map reports each pan as a center change
		for (String center : new String[] { "{\"latitude\":10.5,\"longitude\":20.5}", "{\"latitude\":30.5,\"longitude\":40.5}" })
		{
			assertTrue(Engine.calls().toString(), TestSupport.until(
					() -> Engine.calls("nativeSendWrapperEvent").toString().contains("\"oncenterchanged\",\"centerlocation\":" + center)));
		}
	}

	@Test
	public void geocodingAnswersReachTheEngine() throws Exception
	{
		load("{\"nLatitude\":0,\"nLongitude\":0,\"constViewMode\":0,\"nZoomLevel\":5,\"bUseSensor\":false}");
		awaitMapEvent("onload");

		Engine.clear();
		TalrifenPluginUtils.callMethod(manager, "getAddress",
				"{\"nLatitude\":37.5665,\"nLongitude\":126.978,\"nMaxResultCount\":1,\"strLocale\":\"en\"}", true);
		String call = awaitMapEvent("onrecvsuccess");
		assertTrue(call, call.contains("\"centerlocation\":{\"latitude\":37.5665,\"longitude\":126.978}"));
		assertTrue(call, call.contains("\"addresses\":[{\"formatted_address\":\"Seoul City Hall, "));

		Engine.clear();
		TalrifenPluginUtils.callMethod(manager, "getCoordinates", "Gyeongbokgung", true);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onrecvsuccess\",\"centerlocation\":{},"
				+ "\"coordinates\":{\"latitude\":37.5796,\"longitude\":126.977},\"viewmode\":0,\"zoomlevel\":0})", awaitMapEvent("onrecvsuccess"));
	}

	@Test
	public void anAddressWithOtherCharactersIsRefusedAndAnUnknownOneIsNotFound() throws Exception
	{
		load("{\"nLatitude\":0,\"nLongitude\":0,\"constViewMode\":0,\"nZoomLevel\":5,\"bUseSensor\":false}");
		awaitMapEvent("onload");

		Engine.clear();
		TalrifenPluginUtils.callMethod(manager, "getCoordinates", "Seoul City Hall!", true);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onerror\",\"errorcode\":1504,"
				+ "\"errormsg\":\"Irregular Expression error\"})", awaitMapEvent("onerror"));

		Engine.clear();
		TalrifenPluginUtils.callMethod(manager, "getCoordinates", "Atlantis", true);
		assertTrue(awaitMapEvent("onerror").contains("\"errorcode\":1503"));
	}
}
