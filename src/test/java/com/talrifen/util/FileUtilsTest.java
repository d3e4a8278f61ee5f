package com.talrifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest
{
	/** A provider answering the "_data" column for /item/1 only, as a media provider does. */
	public static class DataProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (uri.getPath().equals("/item/1"))
			{
				cursor.addRow(new Object[] { "/storage/emulated/0/DCIM/a.jpg" });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void filePathOfFileAndContentUris()
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DataProvider.class, "test.media");

		assertEquals("/sdcard/Download/b.pdf", FileUtils.getFilePath(context, Uri.parse("file:///sdcard/Download/b.pdf")));
		assertEquals("/storage/emulated/0/DCIM/a.jpg", FileUtils.getFilePath(context, Uri.parse("content://test.media/item/1")));
		assertNull(FileUtils.getFilePath(context, Uri.parse("content://test.media/item/2")));
	}

	@Test
	public void exifOrientationInDegrees() throws Exception
	{
		File jpeg = File.createTempFile("exif", ".jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		String[][] cases = { { "6", "90" }, { "3", "180" }, { "8", "270" }, { "1", "0" } };
		for (String[] c : cases)
		{
			ExifInterface exif = new ExifInterface(jpeg.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, c[0]);
			exif.saveAttributes();
			assertEquals("orientation " + c[0], Integer.parseInt(c[1]), FileUtils.getExifOrientation(jpeg.getPath()));
		}
		assertEquals(0, FileUtils.getExifOrientation(jpeg.getPath() + ".missing"));
	}

	@Test
	public void typeAndExtensionRules()
	{
		assertTrue(FileUtils.isJpegType("JPG"));
		assertTrue(FileUtils.isJpegType("jpeg"));
		assertFalse(FileUtils.isJpegType("png"));
		assertFalse(FileUtils.isJpegType(null));
		assertEquals("JPG", FileUtils.getFileExtension("/a.b/photo.JPG"));
		assertEquals("", FileUtils.getFileExtension("/a.b/README"));
	}

	@Test
	public void mediaFileIsSharedThroughTheFileProvider() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File first = FileUtils.createMediaFile(context, Environment.DIRECTORY_PICTURES, "jpg");
		File second = FileUtils.createMediaFile(context, Environment.DIRECTORY_PICTURES, "jpg");

		assertTrue(first.exists());
		assertEquals(0, first.length());
		assertTrue(first.getName().endsWith(".jpg"));
		assertNotEquals(first, second);
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", first);
		assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
	}
}
