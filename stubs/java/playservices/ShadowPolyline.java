package playservices;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play services stand-in (see ShadowGoogleMap) for a polyline on the map: it keeps what it is told.
 */
@Implements(value = Polyline.class, isInAndroidSdk = false)
public class ShadowPolyline
{
	PolylineOptions options;
	List<Object> shapes;

	@RealObject
	private Polyline polyline;

	@Implementation
	protected void setVisible(boolean visible)
	{
		options.visible(visible);
	}

	@Implementation
	protected void setWidth(float width)
	{
		options.width(width);
	}

	@Implementation
	protected void setColor(int color)
	{
		options.color(color);
	}

	@Implementation
	protected void remove()
	{
		shapes.remove(polyline);
	}
}
