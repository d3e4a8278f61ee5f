package playservices;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Play services stand-in (see ShadowGoogleMap) for marker icons; as the map draws nothing, an icon
 * holds nothing.
 */
@Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
public class ShadowBitmapDescriptorFactory
{
	@Implementation
	protected static BitmapDescriptor defaultMarker(float hue)
	{
		return Shadow.newInstanceOf(BitmapDescriptor.class);
	}

	@Implementation
	protected static BitmapDescriptor fromPath(String absolutePath)
	{
		return Shadow.newInstanceOf(BitmapDescriptor.class);
	}
}
