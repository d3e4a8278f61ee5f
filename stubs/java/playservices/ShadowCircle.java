package playservices;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play services stand-in (see ShadowGoogleMap) for a circle on the map: it keeps what it is told.
 */
@Implements(value = Circle.class, isInAndroidSdk = false)
public class ShadowCircle
{
	CircleOptions options;
	List<Object> shapes;

	@RealObject
	private Circle circle;

	@Implementation
	protected void setCenter(LatLng center)
	{
		options.center(center);
	}

	@Implementation
	protected void setRadius(double radius)
	{
		options.radius(radius);
	}

	@Implementation
	protected void setVisible(boolean visible)
	{
		options.visible(visible);
	}

	@Implementation
	protected void remove()
	{
		shapes.remove(circle);
	}
}
