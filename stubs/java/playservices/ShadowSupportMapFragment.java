package playservices;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Play services stand-in (Google Play services, the map's host, is absent on these machines; these
 * Robolectric shadows of the classes the project calls, registered in robolectric.properties, let
 * its map code run): each map fragment has one map, handed to onMapReady on the main thread.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment
{
	private GoogleMap map;

	@Implementation
	protected void getMapAsync(final OnMapReadyCallback callback)
	{
		if (map == null)
		{
			map = Shadow.newInstanceOf(GoogleMap.class);
		}
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
