package playservices;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services stand-in (see ShadowGoogleMap) for the map's controls and gestures: it keeps the
 * switches it is given (all on at first, as on a map).
 */
@Implements(value = UiSettings.class, isInAndroidSdk = false)
public class ShadowUiSettings
{
	private boolean zoomControls = true;
	private boolean compass = true;
	private boolean rotateGestures = true;
	private boolean scrollGestures = true;

	@Implementation
	protected void setZoomControlsEnabled(boolean enabled)
	{
		zoomControls = enabled;
	}

	@Implementation
	protected boolean isZoomControlsEnabled()
	{
		return zoomControls;
	}

	@Implementation
	protected void setCompassEnabled(boolean enabled)
	{
		compass = enabled;
	}

	@Implementation
	protected boolean isCompassEnabled()
	{
		return compass;
	}

	@Implementation
	protected void setRotateGesturesEnabled(boolean enabled)
	{
		rotateGestures = enabled;
	}

	@Implementation
	protected boolean isRotateGesturesEnabled()
	{
		return rotateGestures;
	}

	@Implementation
	protected void setScrollGesturesEnabled(boolean enabled)
	{
		scrollGestures = enabled;
	}

	@Implementation
	protected void setAllGesturesEnabled(boolean enabled)
	{
		rotateGestures = enabled;
		scrollGestures = enabled;
	}
}
