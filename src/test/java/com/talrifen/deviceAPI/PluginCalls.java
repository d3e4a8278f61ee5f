package com.talrifen.deviceAPI;

import static org.robolectric.Shadows.shadowOf;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import libtalrifen.Engine;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Steps of the device API tests: the runtime launched, the engine's execDeviceAPI upcall, and waits for what comes back. */
final class PluginCalls
{
	private PluginCalls()
	{
	}

	/** A fresh runtime whose application the engine has loaded. */
	static TalrifenActivity launch() throws Exception
	{
		return TestSupport.launch();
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
		long end = System.currentTimeMillis() + 10000;
		do
		{
			for (String call : Engine.calls("nativeSendDeviceEvent"))
			{
				String args = call.substring("nativeSendDeviceEvent(".length(), call.length() - 1);
				if (args.startsWith(prefix))
				{
					return new JSONObject(args.split(", ", 3)[2]);
				}
			}
			TestSupport.idle(10);
		}
		while (System.currentTimeMillis() < end);
		throw new AssertionError("no " + prefix + " in " + Engine.calls("nativeSendDeviceEvent"));
	}

	/** The next activity started for a result with the action (permission requests are started so too). */
	static IntentForResult startedForResult(TalrifenActivity activity, String action) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		IntentForResult started = null;
		while ((started == null || !action.equals(started.intent.getAction())) && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		return started;
	}

	static void grant(TalrifenActivity activity, String... permissions)
	{
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}
}
