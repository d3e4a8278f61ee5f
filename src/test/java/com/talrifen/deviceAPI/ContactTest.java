package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talrifen.TestSupport;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
	}

	private static JSONObject contact(String phone, String city, String region, String group) throws Exception
	{
		return new JSONObject()
				.put("contactname", new JSONObject().put("displayname", "Hong Gildong").put("familyname", "Hong").put("givenname", "Gildong")
						.put("middlename", "").put("prefix", "").put("suffix", ""))
				.put("phonenumbers", new JSONArray().put(new JSONObject().put("value", phone).put("type", "6").put("label", "")))
				.put("addresses", new JSONArray().put(new JSONObject().put("street", "1 Main St").put("city", city).put("region", region)
						.put("postcode", "04524").put("country", "KR").put("type", "4").put("label", "")))
				.put("photos", new JSONArray().put(new JSONObject().put("imagedata", "AAEC")))
				.put("categories", new JSONArray().put(new JSONObject().put("value", "").put("type", "0").put("label", group)));
	}

	/** The one contact of a result entry with the given reason, as the engine gets it. */
	private static JSONObject result(int n, String reason) throws Exception
	{
		JSONArray entries = new JSONArray(DeviceApi.data(n, "_onsuccess"));
		assertEquals(entries.toString(), 1, entries.length());
		assertEquals(reason, entries.getJSONObject(0).getString("reason"));
		return entries.getJSONObject(0).getJSONObject("contacts");
	}

	private static void assertContact(JSONObject contact, String phone, String city, String region, String group) throws Exception
	{
		assertEquals("1", contact.getString("uniqueid"));
		assertEquals("Hong Gildong", contact.getJSONObject("contactname").getString("displayname"));
		assertEquals(phone, contact.getJSONArray("phonenumbers").getJSONObject(0).getString("value"));
		JSONObject address = contact.getJSONArray("addresses").getJSONObject(0);
		assertEquals(city, address.getString("city"));
		assertEquals(region, address.getString("region"));
		assertEquals(group, contact.getJSONArray("categories").getJSONObject(0).getString("label"));
	}

	/** Starts the plugin; it first loads the device's contacts. */
	private static DeviceApi start() throws Exception
	{
		DeviceApi contacts = DeviceApi.start("ContactSet");
		TestSupport.idle(50);
		return contacts;
	}

	@Test
	public void contactIsAppendedFoundUpdatedAndRemoved() throws Exception
	{
		DeviceApi contacts = start();
		contacts.call("append", contact("010-1234-5678", "Seoul", "Gyeonggi", "Friends"));
		assertContact(result(0, "2"), "010-1234-5678", "Seoul", "Gyeonggi", "Friends");
		Cursor postal = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CITY }, ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);
		postal.moveToFirst();
		assertEquals("Seoul", postal.getString(0));
		postal.close();
		// the photo's Base64 image data is stored decoded
		Cursor photo = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		photo.moveToFirst();
		assertArrayEquals(new byte[] { 0, 1, 2 }, photo.getBlob(0));
		photo.close();

		contacts.call("query", new JSONObject().put("strQueryInfo", "all:Gild*").put("nResultCnt", "-1"));
		assertContact(result(1, "1"), "010-1234-5678", "Seoul", "Gyeonggi", "Friends");
		assertEquals("AAEC", result(1, "1").getJSONArray("photos").getJSONObject(0).getString("imagedata"));

		JSONObject changed = contact("010-9999-0000", "Busan", "Gyeongnam", "Family").put("uniqueid", "1");
		contacts.call("update", changed);
		assertContact(result(2, "3"), "010-9999-0000", "Busan", "Gyeongnam", "Family");
		// a phone number without its type ends the update with an error
		contacts.call("update", new JSONObject().put("uniqueid", "1").put("phonenumbers", new JSONArray().put(new JSONObject().put("value", "010"))));
		assertEquals("{\"errorcode\":\"9001\",\"errormsg\":\"database error\"}", DeviceApi.data(3, "_onerror"));

		contacts.call("remove", new JSONObject().put("strUniqueID", "1"));
		assertContact(result(4, "4"), "010-9999-0000", "Busan", "Gyeongnam", "Family");
		// the answer is sent before the rows are deleted
		assertTrue(TestSupport.until(() -> {
			try (Cursor left = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null))
			{
				return left.getCount() == 0;
			}
		}));
		contacts.call("remove", new JSONObject().put("strUniqueID", "1"));
		assertEquals("{\"errorcode\":\"9001\",\"errormsg\":\"database error\"}", DeviceApi.data(5, "_onerror"));
	}

	@Test
	public void queriesSendEveryMatch() throws Exception
	{
		// a contact already on the device, sorted before the one appended
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long ahn = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, ahn);
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Ahn Jiyoung");
		resolver.insert(ContactsContract.Data.CONTENT_URI, name);

		DeviceApi contacts = start();
		contacts.call("append", contact("010-1234-5678", "Seoul", "Gyeonggi", "Friends"));
		assertEquals("2", result(0, "2").getString("uniqueid"));
		// a result count above the number of matches, with one filter and with two
		contacts.call("query", new JSONObject().put("strQueryInfo", "contactname:Hong*").put("nResultCnt", "10"));
		assertEquals("2", result(1, "1").getString("uniqueid"));
		contacts.call("query", new JSONObject().put("strQueryInfo", "contactname:Hong*;phonenumbers:010*").put("nResultCnt", "10"));
		assertEquals("2", result(2, "1").getString("uniqueid"));
		// the contact loaded at the start is still found after the append reloaded the contacts
		contacts.call("query", new JSONObject().put("strQueryInfo", "contactname:Ahn*").put("nResultCnt", "-1"));
		assertEquals("Ahn Jiyoung", result(3, "1").getJSONObject("contactname").getString("displayname"));

		// a second contact in the same category joins its group
		contacts.call("append", contact("010-5555-6666", "Seoul", "Gyeonggi", "Friends"));
		assertEquals("Friends", result(4, "2").getJSONArray("categories").getJSONObject(0).getString("label"));
		try (Cursor groups = resolver.query(ContactsContract.Groups.CONTENT_URI, null, ContactsContract.Groups.TITLE + " = ?", new String[] { "Friends" }, null))
		{
			assertEquals(1, groups.getCount());
		}
	}
}
