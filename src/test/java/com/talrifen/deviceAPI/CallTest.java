package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	@Test
	public void sendCallAsksForThePermissionThenCallsOrDials() throws Exception
	{
		DeviceApi call = DeviceApi.start("Call");
		ShadowActivity activity = shadowOf(call.activity);

		call.call("sendCall", new JSONObject().put("telNo", "010-1234#5").put("bAuto", true));
		ShadowActivity.PermissionsRequest request = DeviceApi.await(activity::getLastRequestedPermission);
		assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
		// nothing is called before the answer: the only activity started is the permission dialog
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", activity.getNextStartedActivity().getAction());
		assertNull(activity.getNextStartedActivity());

		// the user allows: the call is placed
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		call.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent placed = DeviceApi.await(activity::getNextStartedActivity);
		assertEquals(Intent.ACTION_CALL, placed.getAction());
		assertEquals("tel:010-1234%235", placed.getDataString());

		call.call("sendCall", new JSONObject().put("telNo", "0101234").put("bAuto", false));
		Intent dial = DeviceApi.await(activity::getNextStartedActivity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0101234", dial.getDataString());
	}
}
