package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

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

	private Uri store(String box, String address, String body)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		return context.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	@Test
	public void messagesAreListedSentAndDeleted() throws Exception
	{
		store("inbox", "01011112222", "hi");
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
		store("sent", "01033334444", "see you");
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

		// the system stores the message and broadcasts it as a PDU
		Uri stored = store("inbox", "+821012345678", "Hello there");
		context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { deliverPdu("821012345678", "Hello there") }).putExtra("format", "3gpp"));
		assertEquals("nativeSendDeviceEvent(obj1, _onrecvmessage, {\"phonenumber\":\"+821012345678\",\"message\":\"Hello there\",\"smsid\":\""
				+ ContentUris.parseId(stored) + "\"})", DeviceApi.event(1));
	}

	/** A GSM SMS-DELIVER PDU from an international number, 7-bit text. */
	private static byte[] deliverPdu(String digits, String text) throws Exception
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(digits.length());
		pdu.write(0x91); // international
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
		{
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit default alphabet
		pdu.write(new byte[] { 0x52, 0x10, 0x20, 0x30, 0x40, 0x50, 0x00 }); // 25-01-02 03:04:05 UTC
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // length in septets, then the text
		return pdu.toByteArray();
	}
}
