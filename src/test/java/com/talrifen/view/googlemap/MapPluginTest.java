package com.talrifen.view.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Rect;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.view.TalrifenLayout;

import libtalrifen.Engine;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Job 35: the engine creates a "GoogleMap" plugin view and drives it through TalrifenPluginUtils.
 * Play services, the map's host, is missing here: the map object and Play services' availability
 * are stood in for by the shadows below, which only keep what the map is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.google.android.gms.maps", "com.google.android.gms.common.GoogleApiAvailability" },
		shadows = { MapPluginTest.FakeMap.class, MapPluginTest.FakeUiSettings.class, MapPluginTest.FakeMarker.class,
				MapPluginTest.FakeShape.class, MapPluginTest.FakeLine.class, MapPluginTest.FakeCamera.class,
				MapPluginTest.FakeIcons.class, MapPluginTest.FakeAvailability.class, MapPluginTest.LoopbackGeocoder.class })
public class MapPluginTest
{
	@Implements(value = GoogleMap.class, isInAndroidSdk = false)
	public static class FakeMap
	{
		private int mapType;

		@Implementation
		public void setMapType(int type)
		{
			mapType = type;
		}

		@Implementation
		public int getMapType()
		{
			return mapType;
		}

		@Implementation
		public float getMaxZoomLevel()
		{
			return 21;
		}

		@Implementation
		public float getMinZoomLevel()
		{
			return 2;
		}

		@Implementation
		public UiSettings getUiSettings()
		{
			return Shadow.newInstanceOf(UiSettings.class);
		}

		@Implementation
		public Marker addMarker(MarkerOptions options)
		{
			Marker marker = Shadow.newInstanceOf(Marker.class);
			((FakeMarker) Shadow.extract(marker)).position = options.getPosition();
			return marker;
		}

		@Implementation
		public Polygon addPolygon(PolygonOptions options)
		{
			return Shadow.newInstanceOf(Polygon.class);
		}

		@Implementation
		public Polyline addPolyline(PolylineOptions options)
		{
			return Shadow.newInstanceOf(Polyline.class);
		}

		@Implementation
		public void moveCamera(CameraUpdate update)
		{
		}

		@Implementation
		public void animateCamera(CameraUpdate update)
		{
		}

		@Implementation
		public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter)
		{
		}

		@Implementation
		public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener)
		{
		}

		@Implementation
		public void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback)
		{
		}

		@Implementation
		public void setOnMapClickListener(GoogleMap.OnMapClickListener listener)
		{
		}

		@Implementation
		public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener)
		{
		}

		@Implementation
		public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener)
		{
		}

		@Implementation
		public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener)
		{
		}
	}

	@Implements(value = UiSettings.class, isInAndroidSdk = false)
	public static class FakeUiSettings
	{
		@Implementation
		public void setZoomControlsEnabled(boolean enabled)
		{
		}
	}

	@Implements(value = Marker.class, isInAndroidSdk = false)
	public static class FakeMarker
	{
		LatLng position;

		@Implementation
		public LatLng getPosition()
		{
			return position;
		}

		@Implementation
		public void setSnippet(String snippet)
		{
		}

		@Implementation
		public void setVisible(boolean visible)
		{
		}

		@Implementation
		public void setIcon(BitmapDescriptor icon)
		{
		}
	}

	@Implements(value = Polygon.class, isInAndroidSdk = false)
	public static class FakeShape
	{
		@Implementation
		public void setVisible(boolean visible)
		{
		}

		@Implementation
		public void setStrokeColor(int color)
		{
		}

		@Implementation
		public void setStrokeWidth(float width)
		{
		}

		@Implementation
		public void setFillColor(int color)
		{
		}
	}

	@Implements(value = Polyline.class, isInAndroidSdk = false)
	public static class FakeLine
	{
		@Implementation
		public void setVisible(boolean visible)
		{
		}

		@Implementation
		public void setWidth(float width)
		{
		}

		@Implementation
		public void setColor(int color)
		{
		}
	}

	/** Keeps where the camera was sent last. */
	@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
	public static class FakeCamera
	{
		static LatLng target;

		@Implementation
		public static CameraUpdate newLatLng(LatLng latLng)
		{
			target = latLng;
			return null;
		}

		@Implementation
		public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
		{
			target = latLng;
			return null;
		}
	}

	@Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
	public static class FakeIcons
	{
		@Implementation
		public static BitmapDescriptor defaultMarker(float hue)
		{
			return null;
		}
	}

	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class FakeAvailability
	{
		@Implementation
		public int isGooglePlayServicesAvailable(Context context)
		{
			return 0;
		}
	}

	@ForType(TalrifenMapService.class)
	interface MapServiceReflector
	{
		@Direct
		StringBuilder getHttpInfo(String queryPage);
	}

	/** Sends the geocoding requests to the test's loopback server instead of Google's. */
	@Implements(value = TalrifenMapService.class, isInAndroidSdk = false)
	public static class LoopbackGeocoder
	{
		static String server;

		@RealObject
		private TalrifenMapService service;

		@Implementation
		protected StringBuilder getHttpInfo(String queryPage)
		{
			return reflector(MapServiceReflector.class, service).getHttpInfo(
					queryPage.replace("https://maps.googleapis.com", server));
		}
	}

	private TalrifenActivity activity;
	private TalrifenMapManager manager;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(
				activity.getResources().getIdentifier("talrifen_layout", "id", activity.getPackageName()));
		manager = (TalrifenMapManager) layout.createPluginView("GoogleMap", 9L, 0L, new Rect(0, 0, 300, 200), null);
	}

	/** Loads the map and waits for the load request the map view queues (500 ms). */
	private TalrifenMapView load(String params) throws Exception
	{
		TalrifenPluginUtils.callMethod(manager, "load", params, true);
		TalrifenMapView mapView = ReflectionHelpers.getField(manager, "talrifenMapView");
		long end = System.currentTimeMillis() + 5000;
		while (mapView.mZoomlevel == 0 && System.currentTimeMillis() < end)
		{
			TestSupport.idle(20);
		}
		return mapView;
	}

	/** Runs the main looper until the engine got its count-th map event, and returns it. */
	private static String awaitWrapperEvent(int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (Engine.calls("nativeSendWrapperEvent").size() < count && System.currentTimeMillis() < end)
		{
			TestSupport.idle(20);
		}
		List<String> calls = Engine.calls("nativeSendWrapperEvent");
		assertTrue(Engine.calls().toString(), calls.size() >= count);
		return calls.get(count - 1);
	}

	private static String awaitMapEvent(String eventId) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (String call : Engine.calls("nativeSendWrapperEvent"))
			{
				if (call.contains("\"eventid\":\"" + eventId + "\""))
				{
					return call;
				}
			}
			TestSupport.idle(20);
		}
		throw new AssertionError("no " + eventId + " event; engine got " + Engine.calls());
	}

	@Test
	public void loadAndMarkerReachTheEngineAsMapEvents() throws Exception
	{
		TalrifenMapView mapView = load("{\"nLatitude\":37.5,\"nLongitude\":127.25,\"constViewMode\":1,\"nZoomLevel\":12,\"bUseSensor\":false}");
		// the map's fragment is in the manager
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(manager.getId());
		assertTrue(String.valueOf(fragment), fragment instanceof SupportMapFragment);
		assertEquals(37.5, mapView.mLatitude, 0);
		assertEquals(127.25, mapView.mlongitude, 0);

		// Play services' part: the map is ready and its client connected
		mapView.onMapReady(Shadow.newInstanceOf(GoogleMap.class));
		mapView.onConnected(null);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onload\",\"centerlocation\":"
				+ "{\"latitude\":37.5,\"longitude\":127.25},\"coordinates\":{},\"viewmode\":1,\"zoomlevel\":12})", awaitMapEvent("onload"));

		TalrifenPluginUtils.callMethod(manager, "Marker", "{\"itemName\":\"m1\",\"nLatitude\":35.25,\"nLongitude\":129.5,"
				+ "\"text\":\"here\",\"visible\":true,\"imageurl\":\"\",\"draggable\":true}", true);
		long end = System.currentTimeMillis() + 5000;
		while (mapView.MarkerItemList.isEmpty() && System.currentTimeMillis() < end)
		{
			TestSupport.idle(20);
		}
		Marker marker = mapView.MarkerItemList.get(0).get("m1");
		assertNotNull(marker);
		// the user drags it: the map reports where it ended
		mapView.onMarkerDragEnd(marker);
		assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onmapdragend\",\"location\":"
				+ "{\"latitude\":35.25,\"longitude\":129.5}})", awaitMapEvent("onmapdragend"));
	}

	@Test
	public void aShapeWithOnePointPansToIt() throws Exception
	{
		TalrifenMapView mapView = load("{\"nLatitude\":0,\"nLongitude\":0,\"constViewMode\":0,\"nZoomLevel\":5,\"bUseSensor\":false}");
		mapView.onMapReady(Shadow.newInstanceOf(GoogleMap.class));

		TalrifenPluginUtils.callMethod(manager, "Polygon", "{\"itemName\":\"p\",\"nLatitude\":[10.5],\"nLongitude\":[20.5],"
				+ "\"visible\":true,\"linecolor\":\"#FF0000\",\"linewidth\":2,\"fillbrushcolor\":\"#8000FF00\"}", true);
		TalrifenPluginUtils.callMethod(manager, "Polyline", "{\"itemName\":\"l\",\"nLatitude\":[30.5],\"nLongitude\":[40.5],"
				+ "\"visible\":true,\"linecolor\":\"#0000FF\",\"linewidth\":3}", true);
		long end = System.currentTimeMillis() + 5000;
		while (mapView.PolylineItemList.isEmpty() && System.currentTimeMillis() < end)
		{
			TestSupport.idle(20);
		}
		assertEquals(1, mapView.PolygonItemList.size());
		assertEquals(1, mapView.PolylineItemList.size());
		assertEquals(new LatLng(30.5, 40.5), FakeCamera.target);
	}

	@Test
	public void geocodingAnswersReachTheEngine() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String answer = query.contains("address=")
					? "{\"results\":[{\"geometry\":{\"location\":{\"lat\":37.5665,\"lng\":126.978}}}],\"status\":\"OK\"}"
					: "{\"results\":[{\"formatted_address\":\"First\"},{\"formatted_address\":\"Second\"}],\"status\":\"OK\"}";
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			LoopbackGeocoder.server = "http://127.0.0.1:" + server.getAddress().getPort();
			load("{\"nLatitude\":0,\"nLongitude\":0,\"constViewMode\":0,\"nZoomLevel\":5,\"bUseSensor\":false}");

			TalrifenPluginUtils.callMethod(manager, "getAddress",
					"{\"nLatitude\":37.5,\"nLongitude\":127.25,\"nMaxResultCount\":1,\"strLocale\":\"ko\"}", true);
			assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onrecvsuccess\",\"centerlocation\":"
					+ "{\"latitude\":37.5,\"longitude\":127.25},\"coordinates\":{},\"viewmode\":0,\"zoomlevel\":0,"
					+ "\"addresses\":[{\"formatted_address\":\"First\"}]})", awaitWrapperEvent(1));

			TalrifenPluginUtils.callMethod(manager, "getCoordinates", "Seoul City Hall", true);
			assertEquals("nativeSendWrapperEvent(9, _on_plugin_event, GoogleMap, {\"eventid\":\"onrecvsuccess\",\"centerlocation\":{},"
					+ "\"coordinates\":{\"latitude\":37.5665,\"longitude\":126.978},\"viewmode\":0,\"zoomlevel\":0})", awaitWrapperEvent(2));
		}
		finally
		{
			server.stop(0);
		}
	}
}
