package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's contacts store (a device's own provider, not rebuilt), as far as the
 * runtime uses it: raw_contacts, data and groups. As on a device, a data row's contact_id (its
 * aggregate contact) differs from its raw_contact_id. Host.prepare installs it.
 */
public class ContactsProvider extends ContentProvider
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
