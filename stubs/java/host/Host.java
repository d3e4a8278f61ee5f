package host;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.talrifen.TalrifenActivity;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import geocoding.Geocoding;

import java.io.IOException;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric, for the start and the tests: the device settings
 * a device has, frames paced by the clock, Bluetooth on and the binder that bindService hands out
 * for BluetoothLEAdapterService, the contacts and SMS stores, the running-task list with the app's
 * own task on top, network info that names its type as a device's does, the hardware of Device,
 * and Google's geocoding service (stubs/java/geocoding) for maps.googleapis.com. Play services' stand-in
 * (stubs/java/playservices) is registered in robolectric.properties.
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
		shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		// The stores keep their rows while they are installed (a test may fill one before the launch).
		store(application, ContactsProvider.class, ContactsContract.AUTHORITY);
		store(application, SmsProvider.class, "sms");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(application, TalrifenActivity.class);
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Robolectric's network info has no type name ("WIFI", "MOBILE"); a device's has.
		for (NetworkInfo info : ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
		{
			ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
		}
		Device.install(application);
	}

	private static void store(Application application, Class<? extends ContentProvider> provider, String authority)
	{
		ContentProviderClient client = application.getContentResolver().acquireContentProviderClient(authority);
		if (client == null)
		{
			Robolectric.setupContentProvider(provider, authority);
		}
		else
		{
			client.close();
		}
	}
}
