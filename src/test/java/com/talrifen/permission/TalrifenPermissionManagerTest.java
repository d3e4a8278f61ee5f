package com.talrifen.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TalrifenPermissionManagerTest
{
	private static final String SEND_CALL = "{\"id\":\"call1\",\"div\":\"Call\",\"method\":\"sendCall\",\"params\":{\"telNo\":\"0212345678\",\"bAuto\":true}}";

	/** The engine's sendCall waits for CALL_PHONE: nothing on denial, one call after the grant. */
	@Test
	public void callRunsOnceOnlyAfterThePermissionIsGranted() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		TalrifenApplication app = activity.getTalrifenApplication();
		Application application = RuntimeEnvironment.getApplication();
		ShadowActivity shadowActivity = shadowOf(activity);
		shadowOf(application).denyPermissions(Manifest.permission.CALL_PHONE);

		execDeviceAPI(app, "{\"id\":\"call1\",\"div\":\"Call\",\"method\":\"constructor\"}");
		execDeviceAPI(app, SEND_CALL);
		PermissionsRequest request = awaitRequest(shadowActivity, null);
		assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
		answer(shadowActivity, request, PackageManager.PERMISSION_DENIED);
		TestSupport.idle(100);
		assertTrue(startedCalls(shadowActivity).isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.CALL_PHONE));

		// the script tries again and the user grants this time
		execDeviceAPI(app, SEND_CALL);
		request = awaitRequest(shadowActivity, request);
		assertTrue(startedCalls(shadowActivity).isEmpty());
		shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
		answer(shadowActivity, request, PackageManager.PERMISSION_GRANTED);
		TestSupport.idle(100);
		assertEquals(Collections.singletonList("tel:0212345678"), startedCalls(shadowActivity));
	}

	/** The user's answer in the permission dialog, returned to the activity as Android returns it. */
	private static void answer(ShadowActivity shadowActivity, PermissionsRequest request, int result)
	{
		Intent dialog = null;
		for (IntentForResult started; (started = shadowActivity.getNextStartedActivityForResult()) != null;)
		{
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()))
			{
				assertEquals(request.requestCode, started.requestCode);
				dialog = started.intent;
			}
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		shadowActivity.receiveResult(dialog, Activity.RESULT_OK, answer);
	}

	/** The numbers of the calls started since last asked (other activities, such as the permission dialog, are skipped). */
	private static List<String> startedCalls(ShadowActivity shadowActivity)
	{
		List<String> calls = new ArrayList<>();
		for (Intent intent; (intent = shadowActivity.getNextStartedActivity()) != null;)
		{
			if (Intent.ACTION_CALL.equals(intent.getAction()))
			{
				calls.add(intent.getDataString());
			}
		}
		return calls;
	}

	private static void execDeviceAPI(TalrifenApplication app, String json)
	{
		ReflectionHelpers.callInstanceMethod(app, "execDeviceAPI", ClassParameter.from(String.class, json));
	}

	/** Runs the main looper until the plugin's worker has asked the activity for permissions anew. */
	private static PermissionsRequest awaitRequest(ShadowActivity shadowActivity, PermissionsRequest previous) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (shadowActivity.getLastRequestedPermission() == previous && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
		}
		PermissionsRequest request = shadowActivity.getLastRequestedPermission();
		assertTrue("no new permission request", request != null && request != previous);
		return request;
	}
}
