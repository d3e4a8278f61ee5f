package playservices;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Play services stand-in (see ShadowSupportMapFragment) for the map: it keeps its type, camera and
 * the markers and shapes it is given (each printed as "map <- ..."), and calls its listeners as a
 * map does: the camera change after each camera move, the loaded callback once it is set. It draws
 * nothing.
 */
@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap
{
	/** The markers and shapes on the map, oldest first. */
	final List<Object> shapes = new ArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private UiSettings uiSettings;
	private GoogleMap.OnCameraChangeListener cameraChangeListener;

	private <T> T add(Class<T> type, String line)
	{
		T shape = Shadow.newInstanceOf(type);
		shapes.add(shape);
		System.out.println("map <- " + line);
		return shape;
	}

	@Implementation
	protected Marker addMarker(MarkerOptions options)
	{
		Marker marker = add(Marker.class, "addMarker " + options.getPosition());
		ShadowMarker shadow = Shadow.extract(marker);
		shadow.options = new MarkerOptions().position(options.getPosition()).draggable(options.isDraggable())
				.snippet(options.getSnippet()).title(options.getTitle()).visible(options.isVisible());
		shadow.shapes = shapes;
		return marker;
	}

	@Implementation
	protected Polygon addPolygon(PolygonOptions options)
	{
		Polygon polygon = add(Polygon.class, "addPolygon " + options.getPoints());
		ShadowPolygon shadow = Shadow.extract(polygon);
		shadow.options = new PolygonOptions().addAll(options.getPoints());
		shadow.shapes = shapes;
		return polygon;
	}

	@Implementation
	protected Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = add(Polyline.class, "addPolyline " + options.getPoints());
		ShadowPolyline shadow = Shadow.extract(polyline);
		shadow.options = new PolylineOptions().addAll(options.getPoints());
		shadow.shapes = shapes;
		return polyline;
	}

	@Implementation
	protected Circle addCircle(CircleOptions options)
	{
		Circle circle = add(Circle.class, "addCircle " + options.getCenter() + " " + options.getRadius() + " m");
		ShadowCircle shadow = Shadow.extract(circle);
		shadow.options = new CircleOptions().center(options.getCenter()).radius(options.getRadius());
		shadow.shapes = shapes;
		return circle;
	}

	@Implementation
	protected void clear()
	{
		shapes.clear();
	}

	@Implementation
	protected void moveCamera(CameraUpdate update)
	{
		ShadowCameraUpdate move = Shadow.extract(update);
		camera = new CameraPosition(move.target, move.zoom == null ? camera.zoom : move.zoom, 0, 0);
		final CameraPosition moved = camera;
		main.post(() ->
		{
			if (cameraChangeListener != null)
			{
				cameraChangeListener.onCameraChange(moved);
			}
		});
	}

	@Implementation
	protected void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	@Implementation
	protected void setMapType(int type)
	{
		mapType = type;
	}

	@Implementation
	protected int getMapType()
	{
		return mapType;
	}

	@Implementation
	protected float getMaxZoomLevel()
	{
		return 21;
	}

	@Implementation
	protected float getMinZoomLevel()
	{
		return 2;
	}

	@Implementation
	protected UiSettings getUiSettings()
	{
		if (uiSettings == null)
		{
			uiSettings = Shadow.newInstanceOf(UiSettings.class);
		}
		return uiSettings;
	}

	@Implementation
	protected boolean isMyLocationEnabled()
	{
		return false;
	}

	@Implementation
	protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	@Implementation
	protected void setOnMapLoadedCallback(final GoogleMap.OnMapLoadedCallback callback)
	{
		if (callback != null)
		{
			main.post(callback::onMapLoaded);
		}
	}

	// The user's taps, drags and info windows never come here: those listeners are only taken.
	@Implementation
	protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter)
	{
	}

	@Implementation
	protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener)
	{
	}

	@Implementation
	protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener)
	{
	}

	@Implementation
	protected void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener)
	{
	}

	@Implementation
	protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener)
	{
	}
}
