package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talrifen.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	/**
	 * The device's contacts store, as far as the plugin uses it: raw_contacts, data and groups. As
	 * on a device, a data row's contact_id (its aggregate contact) differs from its raw_contact_id.
	 */
	public static class ContactsProvider extends ContentProvider
	{
		private SQLiteDatabase db;

		@Override
		public boolean onCreate()
		{
			db = SQLiteDatabase.create(null);
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT");
			for (int i = 1; i <= 15; i++)
			{
				data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			}
			db.execSQL(data.append(')').toString());
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER, should_sync INTEGER, group_visible INTEGER, sourceid TEXT)");
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id + 1000 AS contact_id, (SELECT n.data1 FROM data n"
					+ " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name FROM data");
			return true;
		}

		private static String table(Uri uri)
		{
			return uri.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String table = table(uri).equals("data") ? "view_data" : table(uri);
			return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			if (table(uri).equals("data"))
			{
				return db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
			}
			return db.update(table(uri), values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
			return db.delete("raw_contacts", selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}
	}

	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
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
		// the photo's Base64 image data is stored decoded
		Cursor photo = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		photo.moveToFirst();
		assertArrayEquals(new byte[] { 0, 1, 2 }, photo.getBlob(0));
		photo.close();

		contacts.call("query", new JSONObject().put("strQueryInfo", "all:Gild*").put("nResultCnt", "-1"));
		assertContact(result(1, "1"), "010-1234-5678", "Seoul", "Gyeonggi", "Friends");

		JSONObject changed = contact("010-9999-0000", "Busan", "Gyeongnam", "Family").put("uniqueid", "1");
		contacts.call("update", changed);
		assertContact(result(2, "3"), "010-9999-0000", "Busan", "Gyeongnam", "Family");

		contacts.call("remove", new JSONObject().put("strUniqueID", "1"));
		assertContact(result(3, "4"), "010-9999-0000", "Busan", "Gyeongnam", "Family");
		Cursor left = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
		assertEquals(0, left.getCount());
		left.close();
		contacts.call("remove", new JSONObject().put("strUniqueID", "1"));
		assertEquals("{\"errorcode\":\"9001\",\"errormsg\":\"database error\"}", DeviceApi.data(4, "_onerror"));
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
	}
}
