package playservices;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play services stand-in (see ShadowSupportMapFragment) for building an API client: the client
 * built is a PlayServicesClient with the connection callbacks given.
 */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder
{
	private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

	@RealObject
	private GoogleApiClient.Builder builder;

	@Implementation
	protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback)
	{
		callbacks.add(callback);
		return builder;
	}

	@Implementation
	protected GoogleApiClient build()
	{
		return new PlayServicesClient(callbacks);
	}
}
