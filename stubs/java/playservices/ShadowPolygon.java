package playservices;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play services stand-in (see ShadowGoogleMap) for a polygon on the map: it keeps what it is told.
 */
@Implements(value = Polygon.class, isInAndroidSdk = false)
public class ShadowPolygon
{
	PolygonOptions options;
	List<Object> shapes;

	@RealObject
	private Polygon polygon;

	@Implementation
	protected void setVisible(boolean visible)
	{
		options.visible(visible);
	}

	@Implementation
	protected void setStrokeColor(int color)
	{
		options.strokeColor(color);
	}

	@Implementation
	protected void setStrokeWidth(float width)
	{
		options.strokeWidth(width);
	}

	@Implementation
	protected void setFillColor(int color)
	{
		options.fillColor(color);
	}

	@Implementation
	protected void remove()
	{
		shapes.remove(polygon);
	}
}
