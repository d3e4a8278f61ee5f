package playservices;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Play services stand-in (see ShadowGoogleMap) for the camera moves the project asks for.
 */
@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
public class ShadowCameraUpdateFactory
{
	@Implementation
	protected static CameraUpdate newLatLng(LatLng latLng)
	{
		CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
		((ShadowCameraUpdate) Shadow.extract(update)).target = latLng;
		return update;
	}

	@Implementation
	protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		CameraUpdate update = newLatLng(latLng);
		((ShadowCameraUpdate) Shadow.extract(update)).zoom = zoom;
		return update;
	}
}
