package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services stand-in (see ShadowSupportMapFragment): the stand-in is there, so Play services
 * count as available.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability
{
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
