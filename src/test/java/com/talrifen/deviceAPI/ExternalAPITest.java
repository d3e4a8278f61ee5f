package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalAPITest
{
	private static final String APP = "com.example.partner";

	@Test
	public void isAccessibleAndExecExtAPIReachTheOtherAppAndItsReply() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo partner = new PackageInfo();
		partner.packageName = APP;
		partner.applicationInfo = new ApplicationInfo();
		partner.applicationInfo.packageName = APP;
		shadowOf(context.getPackageManager()).installPackage(partner);

		DeviceApi ext = DeviceApi.launch("ExternalAPI");
		DeviceApi.checkingReceiverFlags(() -> ext.call("constructor", null));
		ext.call("isAccessible", new JSONObject().put("appID", APP));
		assertEquals("nativeSendDeviceEvent(obj1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":\"0\",\"recvid\":\"\",\"recvdata\":\"\"})",
				DeviceApi.event(0));
		ext.call("execExtAPI", new JSONObject().put("recvID", "r1").put("appID", APP).put("apiname", "sum").put("params", "1,2"));
		assertEquals("nativeSendDeviceEvent(obj1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":\"1\",\"recvid\":\"\",\"recvdata\":\"\"})",
				DeviceApi.event(1));
		// (answered after the request broadcast went out: the plugin runs one call at a time)
		ext.call("isAccessible", new JSONObject().put("appID", "com.example.missing"));
		assertEquals("nativeSendDeviceEvent(obj1, _onerror, {\"eventid\":\"onerror\",\"errorcode\":\"1601\",\"errormsg\":\"external module is NOT accessible\"})",
				DeviceApi.event(2));

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent request = sent.get(sent.size() - 1);
		assertEquals(APP + ".extAPI", request.getAction());
		assertEquals(APP, request.getPackage());
		assertEquals("com.talrifen.extAPI", request.getStringExtra("sender"));
		assertEquals("r1", request.getStringExtra("recvID"));
		assertEquals("sum", request.getStringExtra("apiname"));
		assertEquals("1,2", request.getStringExtra("params"));

		// the other app answers to the sender action
		context.sendBroadcast(new Intent("com.talrifen.extAPI").putExtra("recvID", "r1").putExtra("recvdata", "3"));
		assertEquals("nativeSendDeviceEvent(obj1, _onrecvdata, {\"eventid\":\"onrecvdata\",\"reason\":\"1\",\"recvid\":\"r1\",\"recvdata\":\"3\"})",
				DeviceApi.event(3));
	}

	@Test
	public void replyWithoutExtrasStillReachesTheEngine() throws Exception
	{
		DeviceApi ext = DeviceApi.launch("ExternalAPI");
		ext.call("constructor", null);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.talrifen.extAPI"));
		assertEquals("nativeSendDeviceEvent(obj1, _onrecvdata, {\"eventid\":\"onrecvdata\",\"reason\":\"1\"})", DeviceApi.event(0));
	}
}
