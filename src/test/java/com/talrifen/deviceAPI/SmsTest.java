package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;

import host.Device;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		Host.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
	}

	private Uri store(String box, String address, String body, long date)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		return context.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	@Test
	public void messagesAreListedSentAndDeleted() throws Exception
	{
		store("inbox", "01011112222", "hi", 1735786800000L);
		DeviceApi sms = DeviceApi.start("Sms");

		sms.call("sendMessage", new JSONObject().put("number", "01033334444").put("msg", "see you"));
		sms.call("readMessageList", null);
		String list = DeviceApi.event(0);
		assertEquals("nativeSendDeviceEvent(obj1, _onreadmessagelist, [\"{\\\"id\\\":\\\"1\\\",\\\"phonenumber\\\":\\\"01011112222\\\","
				+ "\\\"message\\\":\\\"hi\\\",\\\"date\\\":\\\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1735786800000L)
				+ "\\\",\\\"type\\\":\\\"receive\\\"}\"])", list);
		// the message went to the messaging app, which stores it in the sent box once it is sent
		Intent sendTo = shadowOf(sms.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("smsto:01033334444", sendTo.getDataString());
		assertEquals("see you", sendTo.getStringExtra("sms_body"));
		store("sent", "01033334444", "see you", 1735790400000L);
		assertEquals("nativeSendDeviceEvent(obj1, _onsendmessage, {\"smsid\":\"2\",\"message\":\"see you\",\"phonenumber\":\"01033334444\"})",
				DeviceApi.event(1));

		sms.call("deleteMessage", new JSONObject().put("id", 1));
		assertEquals("nativeSendDeviceEvent(obj1, _ondeletemessage, {\"smsid\":1,\"phonenumber\":\"01011112222\",\"message\":\"hi\"})",
				DeviceApi.event(2));
		sms.call("deleteMessage", new JSONObject().put("id", 1));
		assertEquals("nativeSendDeviceEvent(obj1, _onerror, {\"smsid\":\"1\",\"errorcode\":\"2000\",\"errormsg\":\"An Sms was not deleted. Wrong smsid\"})",
				DeviceApi.event(3));
	}

	@Test
	public void receivedSmsReachesTheEngineThroughSmsReceiver() throws Exception
	{
		DeviceApi sms = DeviceApi.start("Sms");
		DeviceApi.checkingReceiverFlags(() -> {
			sms.call("recvStart", null);
			// answered once recvStart has run: the plugin runs one call at a time
			sms.call("readMessageList", null);
			DeviceApi.event(0);
		});

		// the device stores the message and broadcasts it as a PDU
		Uri stored = Device.sms("+821012345678", "Hello there");
		assertEquals("nativeSendDeviceEvent(obj1, _onrecvmessage, {\"phonenumber\":\"+821012345678\",\"message\":\"Hello there\",\"smsid\":\""
				+ ContentUris.parseId(stored) + "\"})", DeviceApi.event(1));
	}
}
