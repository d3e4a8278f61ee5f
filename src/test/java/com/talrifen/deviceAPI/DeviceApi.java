package com.talrifen.deviceAPI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TestSupport;

import java.util.List;
import java.util.concurrent.Callable;

import libtalrifen.Engine;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The engine's side of a device API for the device API tests: the running activity, the
 * execDeviceAPI upcalls it makes, the device events it gets back and the activities it starts.
 */
final class DeviceApi
{
	final TalrifenActivity activity;
	final String div;
	final String id;

	private DeviceApi(TalrifenActivity activity, String div, String id)
	{
		this.activity = activity;
		this.div = div;
		this.id = id;
	}

	/** Launches the runtime and constructs one plugin object of the div, as the engine does. */
	static DeviceApi start(String div) throws Exception
	{
		DeviceApi api = launch(div);
		api.call("constructor", null);
		return api;
	}

	/** Launches the runtime; the plugin object of the div is still to be constructed. */
	static DeviceApi launch(String div) throws Exception
	{
		return new DeviceApi(TestSupport.launch(), div, "obj1");
	}

	/** Runs the main looper until the value is there (ten seconds at most); plugins work on their own thread. */
	static <T> T await(Callable<T> value) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		T found;
		while ((found = value.call()) == null && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
		}
		assertNotNull(found);
		return found;
	}

	/** The data of the n-th device event (0-based), which must be the named event of obj1. */
	static String data(int n, String event) throws InterruptedException
	{
		String line = event(n);
		String head = "nativeSendDeviceEvent(obj1, " + event + ", ";
		assertTrue(line, line.startsWith(head));
		return line.substring(head.length(), line.length() - 1);
	}

	interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Runs the steps with Robolectric checking receiver export flags as Android 14 does for an app
	 * targeting it (only around them: Robolectric does not know which broadcasts are the system's).
	 */
	static void checkingReceiverFlags(Step steps) throws Exception
	{
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		try
		{
			steps.run();
		}
		finally
		{
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}

	TalrifenApplication application()
	{
		return activity.getTalrifenApplication();
	}

	/** execDeviceAPI {"id","div","method"[,"params"]}. */
	void call(String method, JSONObject params) throws Exception
	{
		JSONObject payload = new JSONObject().put("id", id).put("div", div).put("method", method);
		if (params != null)
		{
			payload.put("params", params);
		}
		ReflectionHelpers.callInstanceMethod(application(), "execDeviceAPI",
				ClassParameter.from(String.class, payload.toString()));
	}

	/** The device events sent so far, as "event, json". */
	static List<String> events()
	{
		return Engine.calls("nativeSendDeviceEvent");
	}

	/** Runs the main looper until the engine has received count device events (ten seconds at most). */
	static List<String> awaitEvents(int count) throws InterruptedException
	{
		TestSupport.until(() -> events().size() >= count);
		List<String> events = events();
		assertTrue("expected " + count + " device events, got " + events, events.size() >= count);
		return events;
	}

	/** The JSON of the n-th device event (0-based), after "nativeSendDeviceEvent(id, event, ". */
	static String event(int n) throws InterruptedException
	{
		return awaitEvents(n + 1).get(n);
	}

	/** The engine's upcall TalrifenApplication.execDeviceAPI(json). */
	static void exec(TalrifenActivity activity, String json)
	{
		ReflectionHelpers.callInstanceMethod(activity.getTalrifenApplication(), "execDeviceAPI", ClassParameter.from(String.class, json));
	}

	/**
	 * The argument of the first device event whose "objId, event, argument" starts with the prefix (as in
	 * "cam, _oncapture"), running the main looper until the engine got it, at most ten seconds.
	 */
	static JSONObject event(String prefix) throws Exception
	{
		String args = await(() -> {
			for (String call : events())
			{
				String found = call.substring("nativeSendDeviceEvent(".length(), call.length() - 1);
				if (found.startsWith(prefix))
				{
					return found;
				}
			}
			return null;
		});
		return new JSONObject(args.split(", ", 3)[2]);
	}

	/** The next activity started for a result with the action (permission requests are started so too). */
	static IntentForResult startedForResult(TalrifenActivity activity, String action) throws Exception
	{
		return await(() -> {
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			return started != null && action.equals(started.intent.getAction()) ? started : null;
		});
	}

	static void grant(TalrifenActivity activity, String... permissions)
	{
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}
}
