package firebase;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Firebase Cloud Messaging's delivery (Firebase's servers are absent on these
 * machines): a message or a new token goes to the app's messaging service, the one the manifest
 * declares for com.google.firebase.MESSAGING_EVENT, on a thread of its own, as Firebase hands them
 * over. Call it from the main thread.
 */
public final class Firebase
{
	private Firebase()
	{
	}

	/** Delivers a message whose data are the keys and values of a JSON object. */
	public static void message(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		RemoteMessage.Builder builder = new RemoteMessage.Builder(RuntimeEnvironment.getApplication().getPackageName() + "@fcm.googleapis.com");
		for (Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();
			builder.addData(key, json.getString(key));
		}
		final RemoteMessage message = builder.build();
		deliver(service -> service.onMessageReceived(message));
	}

	/** Delivers a new registration token. */
	public static void token(final String token) throws Exception
	{
		deliver(service -> service.onNewToken(token));
	}

	private interface Delivery
	{
		void to(FirebaseMessagingService service);
	}

	private static void deliver(final Delivery delivery) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
		List<ResolveInfo> services = application.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty())
		{
			throw new IllegalStateException("no service for " + intent.getAction() + " in the manifest");
		}
		final FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.setupService(
				Class.forName(services.get(0).serviceInfo.name).asSubclass(android.app.Service.class));
		Thread thread = new Thread(() -> delivery.to(service), "Firebase-Messaging-Intent-Handle");
		thread.start();
		thread.join();
	}
}
