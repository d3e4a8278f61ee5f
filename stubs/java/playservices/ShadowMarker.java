package playservices;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play services stand-in (see ShadowGoogleMap) for a marker on the map: it keeps what it is told.
 */
@Implements(value = Marker.class, isInAndroidSdk = false)
public class ShadowMarker
{
	MarkerOptions options;
	List<Object> shapes;

	@RealObject
	private Marker marker;

	@Implementation
	protected LatLng getPosition()
	{
		return options.getPosition();
	}

	@Implementation
	protected String getSnippet()
	{
		return options.getSnippet();
	}

	@Implementation
	protected void setSnippet(String snippet)
	{
		options.snippet(snippet);
	}

	@Implementation
	protected void setVisible(boolean visible)
	{
		options.visible(visible);
	}

	@Implementation
	protected void setIcon(BitmapDescriptor icon)
	{
		options.icon(icon);
	}

	@Implementation
	protected void remove()
	{
		shapes.remove(marker);
	}
}
