package com.talrifen.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.webkit.MimeTypeMap;

import com.talrifen.TalrifenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the device APIs: temporary media files the FileProvider can share, EXIF
 * rotation, streams and bytes of files, uri to path, media store entries and symbolic links.
 */
public class FileUtils
{
	private static final String LOG_TAG = "FileUtils";

	/**
	 * Creates an empty file with a unique name, e.g. "20240101_120000_123456.jpg", in the app's
	 * external files directory of envDir (Environment.DIRECTORY_DCIM, _PICTURES, _MOVIES...),
	 * which the "files" entry of file_paths.xml shares through FileProvider. ext has no dot.
	 */
	public static File createMediaFile(Context context, String envDir, String ext) throws IOException
	{
		File storageDir = context.getExternalFilesDir(envDir);
		String prefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
		return File.createTempFile(prefix, "." + ext, storageDir);
	}

	public static void tempMediaFileDelete(Context context, String path)
	{
		File file = new File(path);
		if (file.exists() && !file.delete())
		{
			Log.w(LOG_TAG, "tempMediaFileDelete failed : " + path);
		}
	}

	/**
	 * Deletes the file only when it exists and is empty, e.g. a camera output the camera never
	 * wrote. An empty path does nothing.
	 */
	public static void tempMediaFileDeleteIfZeroSize(Context context, String path)
	{
		if (path.length() == 0)
		{
			return;
		}
		File file = new File(path);
		if (file.exists() && file.length() == 0)
		{
			tempMediaFileDelete(context, path);
		}
	}

	/**
	 * The clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF orientation tag asks
	 * for; 0 when the tag is absent or the file cannot be read.
	 */
	public static int getExifOrientation(String path)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "getExifOrientation : " + e);
			return 0;
		}
	}

	/**
	 * The caller closes the stream with closeInputStream. Returns null when the file cannot be
	 * opened.
	 */
	public static InputStream getInputStream(String path)
	{
		try
		{
			return new FileInputStream(path);
		}
		catch (FileNotFoundException e)
		{
			Log.e(LOG_TAG, "getInputStream : " + e);
			return null;
		}
	}

	/**
	 * Accepts null, as getInputStream may have returned it.
	 */
	public static void closeInputStream(InputStream inputStream)
	{
		if (inputStream == null)
		{
			return;
		}
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * True for the encoding types "jpg" and "jpeg" in any case; any other value, null included,
	 * means PNG to the callers.
	 */
	public static boolean isJpegType(String encodingType)
	{
		return "jpg".equalsIgnoreCase(encodingType) || "jpeg".equalsIgnoreCase(encodingType);
	}

	/**
	 * The file system path of a document, content or file uri, or null when the uri's provider
	 * gives none. Document uris of the external storage, downloads and media providers are
	 * mapped to their files; other content uris are asked for their "_data" column.
	 */
	public static String getFilePath(Context context, Uri uri)
	{
		if (DocumentsContract.isDocumentUri(context, uri))
		{
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();

			if ("com.android.externalstorage.documents".equals(authority))
			{
				// "primary:DCIM/a.jpg" is on the primary volume, "1234-5678:a.jpg" on volume 1234-5678
				String[] split = docId.split(":", 2);
				String relative = (split.length > 1) ? split[1] : "";
				if ("primary".equalsIgnoreCase(split[0]))
				{
					return Environment.getExternalStorageDirectory() + "/" + relative;
				}
				return "/storage/" + split[0] + "/" + relative;
			}
			else if ("com.android.providers.downloads.documents".equals(authority))
			{
				// "raw:/storage/..." holds the path itself, "msf:12" a media store id, "12" a
				// download id
				if (docId.startsWith("raw:"))
				{
					return docId.substring(4);
				}
				if (docId.contains(":"))
				{
					return getMediaFilePath(context, docId);
				}
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			}
			else if ("com.android.providers.media.documents".equals(authority))
			{
				// "image:12", "video:12", "audio:12"
				return getMediaFilePath(context, docId);
			}
			return null;
		}
		else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
		{
			return getDataColumn(context, uri, null, null);
		}
		else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		return null;
	}

	/**
	 * docId is "type:id"; the type picks the media store table, and any other type the files
	 * table.
	 */
	private static String getMediaFilePath(Context context, String docId)
	{
		String[] split = docId.split(":", 2);
		Uri contentUri;
		if ("image".equals(split[0]))
		{
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if ("video".equals(split[0]))
		{
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		else if ("audio".equals(split[0]))
		{
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		else
		{
			contentUri = MediaStore.Files.getContentUri("external");
		}
		return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
	}

	/**
	 * The "_data" column of the first row, or null when there is no row or no such column.
	 */
	@SuppressWarnings("deprecation")
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (cursor.moveToFirst() && index >= 0)
			{
				return cursor.getString(index);
			}
			return null;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Makes the file readable by other processes, such as the media server, as
	 * TalrifenUtils.changeFilePermission does.
	 */
	public static void chmod(String path)
	{
		TalrifenUtils.changeFilePermission(path, false);
	}

	/**
	 * Puts the file into the media store. mediaType is a MediaStore.Files.FileColumns.MEDIA_TYPE_*
	 * value: MEDIA_TYPE_VIDEO (3) goes to Movies, MEDIA_TYPE_AUDIO (2) to Music, anything else is
	 * an image in Pictures. Before Android 10 the file is scanned where it is; from 10 on a copy
	 * is written through the media store.
	 */
	public static void saveMediaStore(Context context, String path, int mediaType)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
			return;
		}

		Uri collection;
		String relativePath;
		switch (mediaType)
		{
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				relativePath = Environment.DIRECTORY_MOVIES;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				relativePath = Environment.DIRECTORY_MUSIC;
				break;
			default:
				collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				relativePath = Environment.DIRECTORY_PICTURES;
				break;
		}

		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path).toLowerCase(Locale.US)));
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(collection, values);
		if (uri == null)
		{
			Log.e(LOG_TAG, "saveMediaStore insert failed : " + path);
			return;
		}

		try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri))
		{
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "saveMediaStore : " + e);
		}
	}

	/**
	 * The text after the last dot of the file name, without the dot: "a/b.photo.JPG" gives "JPG",
	 * and a name without a dot gives "".
	 */
	public static String getFileExtension(String fileName)
	{
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return (dot >= 0) ? name.substring(dot + 1) : "";
	}

	/**
	 * Creates link as a symbolic link pointing to target.
	 */
	public static void createSymbolicLink(String link, String target) throws IOException
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Files.createSymbolicLink(Paths.get(link), Paths.get(target));
			return;
		}
		try
		{
			Os.symlink(target, link);
		}
		catch (ErrnoException e)
		{
			throw new IOException(e);
		}
	}
}
