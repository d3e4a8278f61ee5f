package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's SMS store (a device's own provider, not rebuilt): content://sms, its
 * inbox (type 1) and sent (type 2) boxes, and content://sms/<id>. Host.prepare installs it.
 */
public class SmsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
		return true;
	}

	private static String[] where(Uri uri)
	{
		String last = uri.getLastPathSegment();
		if (last == null)
		{
			return new String[] { null };
		}
		if (last.equals("inbox") || last.equals("sent"))
		{
			return new String[] { "type = ?", last.equals("inbox") ? "1" : "2" };
		}
		return new String[] { "_id = ?", last };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String[] where = where(uri);
		Cursor cursor = db.query("sms", projection, where[0], where.length > 1 ? new String[] { where[1] } : null, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://sms"));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		values.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
		if (!values.containsKey("date"))
		{
			values.put("date", System.currentTimeMillis());
		}
		Uri row = ContentUris.withAppendedId(uri, db.insert("sms", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String[] where = where(uri);
		return db.delete("sms", where[0], new String[] { where[1] });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
