package playservices;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implements;

/**
 * Play services stand-in (see ShadowGoogleMap) for a camera move: where to, and the zoom if it
 * sets one.
 */
@Implements(value = CameraUpdate.class, isInAndroidSdk = false)
public class ShadowCameraUpdate
{
	LatLng target;
	Float zoom;
}
