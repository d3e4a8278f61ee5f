package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static com.talrifen.deviceAPI.DeviceApi.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Camera takePicture and ImagePicker open, answered through TalrifenActivity's activity results. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	private TalrifenActivity activity;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
	}

	@Test
	public void takePictureAsksForTheCameraThenSendsTheCaptureOrCancel() throws Exception
	{
		exec(activity, "{\"id\":\"cam\",\"div\":\"Camera\",\"method\":\"constructor\"}");
		String takePicture = "{\"id\":\"cam\",\"div\":\"Camera\",\"method\":\"takePicture\",\"params\":{\"quality\":\"90\","
				+ "\"width\":\"20\",\"height\":\"0\",\"encodingType\":\"jpg\",\"gettype\":\"data\",\"usegallery\":true}}";
		exec(activity, takePicture);
		// no camera permission yet: the user is asked, and grants it
		TestSupport.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		DeviceApi.grant(activity, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		IntentForResult capture = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.talrifen.fileprovider", output.getAuthority());
		// the camera writes a 40x30 photo where EXTRA_OUTPUT points (the "files" root of file_paths.xml)
		assertTrue(output.getPath(), output.getPath().startsWith("/files/DCIM/"));
		try (OutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), output.getPath().substring(7))))
		{
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		JSONObject captured = event("cam, _oncapture");
		// scaled to the width asked for, keeping the aspect
		assertEquals(20, captured.getInt("imagewidth"));
		assertEquals(15, captured.getInt("imageheight"));
		assertTrue(captured.getString("imagedata").startsWith("/9j/"));
		String url = captured.getString("url");
		assertTrue(url, url.startsWith("%USERAPP%_resource_/_devicepics_/") && url.endsWith(".JPEG"));
		assertTrue(new File(activity.getTalrifenApplication().getResourceManager().getLocalProjectPath(), url.substring(9)).length() > 0);
		// a JPEG copy in the gallery, under DCIM, no longer pending once written
		String[] columns = { MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH };
		assertTrue(TestSupport.until(() -> {
			try (Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri("external"), columns,
					MediaStore.MediaColumns.IS_PENDING + " = 0", null, null))
			{
				return gallery.moveToFirst() && gallery.getString(0).equals("image/jpeg") && gallery.getString(1).startsWith("DCIM");
			}
		}));

		exec(activity, takePicture);
		capture = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertEquals("8001", event("cam, _onerror").getString("errorcode"));
	}

	@Test
	public void imagePickerSendsThePickedImageOrCancel() throws Exception
	{
		DeviceApi.grant(activity, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		// the gallery's image, in the device's media store
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.png");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);
		try (OutputStream out = activity.getContentResolver().openOutputStream(picked))
		{
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		exec(activity, "{\"id\":\"pick\",\"div\":\"ImagePicker\",\"method\":\"constructor\"}");
		String open = "{\"id\":\"pick\",\"div\":\"ImagePicker\",\"method\":\"open\",\"params\":{\"quality\":\"100\","
				+ "\"width\":\"0\",\"height\":\"0\",\"encodingType\":\"png\",\"gettype\":\"url\"}}";
		exec(activity, open);
		IntentForResult chooser = startedForResult(activity, Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		JSONObject success = event("pick, _onsuccess");
		String url = success.getString("url");
		assertTrue(url, url.startsWith("%USERAPP%_resource_/_devicepics_/") && url.endsWith(".PNG"));
		assertEquals(url, success.getJSONArray("imagefile").getJSONObject(0).getString("fullpath"));
		assertTrue(new File(activity.getTalrifenApplication().getResourceManager().getLocalProjectPath(), url.substring(9)).length() > 0);

		exec(activity, open);
		chooser = startedForResult(activity, Intent.ACTION_CHOOSER);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals("1301", event("pick, _onerror").getString("errorcode"));
	}
}
