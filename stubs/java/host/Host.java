package host;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;

import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import geocoding.Geocoding;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric, for the start and the tests: the device settings
 * a device has, frames paced by the clock, the binder that bindService hands out for BluetoothLEAdapterService, and
 * Google's geocoding service (stubs/java/geocoding) for maps.googleapis.com. Play services' stand-in
 * (stubs/java/playservices) is registered in robolectric.properties. No job logic.
 */
public final class Host
{
	private Host()
	{
	}

	public static void prepare() throws IOException
	{
		Application application = RuntimeEnvironment.getApplication();
		// The runtime's view draws every frame; frames come only as the clock moves, as on a device.
		ShadowChoreographer.setPaused(true);
		Settings.Global.putString(application.getContentResolver(), "device_name", "Robolectric device");
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		BluetoothLEAdapterService service = Robolectric.setupService(BluetoothLEAdapterService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLEAdapterService.class), service.onBind(null));
		Geocoding.serve();
	}
}
