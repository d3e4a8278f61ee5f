package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static com.talrifen.deviceAPI.DeviceApi.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import libtalrifen.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** FileDialog open, answered through TalrifenActivity's activity result with document uris. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest
{
	@Test
	public void openSendsTheChosenFileOrFolder() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		DeviceApi.grant(activity, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		// the device's external storage documents provider, which the pickers answer with
		ComponentName storage = new ComponentName("com.android.externalstorage", "com.android.externalstorage.ExternalStorageProvider");
		shadowOf(activity.getPackageManager()).addProviderIfNotPresent(storage).authority = "com.android.externalstorage.documents";
		shadowOf(activity.getPackageManager()).addIntentFilterForProvider(storage, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		String documents = "content://com.android.externalstorage.documents/";
		String root = Environment.getExternalStorageDirectory().getPath();

		exec(activity, "{\"id\":\"fd\",\"div\":\"FileDialog\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"fd\",\"div\":\"FileDialog\",\"method\":\"open\",\"params\":{\"constOpenMode\":1,\"accept\":\"\"}}");
		IntentForResult chooser = startedForResult(activity, Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(documents + "document/primary%3ADownload%2Fa.txt")));
		JSONObject load = event("fd, _onclose");
		assertEquals(1, load.getInt("reason"));
		JSONObject file = load.getJSONArray("virtualfiles").getJSONObject(0);
		assertEquals("a.txt", file.getString("filename"));
		assertEquals(root + "/Download/a.txt", file.getString("fullpath"));

		Engine.clear();
		exec(activity, "{\"id\":\"fd\",\"div\":\"FileDialog\",\"method\":\"open\",\"params\":{\"constOpenMode\":4}}");
		IntentForResult tree = startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT_TREE);
		shadowOf(activity).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(documents + "tree/primary%3ADocuments")));
		JSONObject folder = event("fd, _onclose");
		assertEquals(4, folder.getInt("reason"));
		assertEquals(root + "/Documents", folder.getString("path"));
	}
}
