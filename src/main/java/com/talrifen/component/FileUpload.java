package com.talrifen.component;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talrifen.Talrifen;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.ThreadUtils;

import org.json.JSONArray;

/**
 * The file chooser behind the engine's findClick: it opens the system's document picker from the
 * main activity with request code Constant.FILEUPLOAD_REQUESTCODE, and hands the chosen files
 * to the engine through the application's sendFileUpDownEvent, the way FileDownloadReceiver
 * reports downloads: ("on_select", "0", a JSON array of the files' paths) after a choice, or
 * ("on_select", "-1", "[]") when nothing was chosen. A file whose path cannot be found is
 * listed as "", as FileDialog does.
 */
public class FileUpload {

	private static final String LOG_TAG = "FileUpload";

	private static FileUpload INSTANCE;

	private Context context;

	private FileUpload(Context context) {
		this.context = context;
	}

	/**
	 * The first context passed in is kept; later calls return the same instance unchanged.
	 */
	synchronized static public FileUpload createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FileUpload(context);
		}
		return INSTANCE;
	}

	synchronized static public FileUpload getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the chooser for any file type; with multi, several files can be chosen.
	 */
	public void findClick(boolean multi) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
				activity.startActivityForResult(intent, Constant.FILEUPLOAD_REQUESTCODE);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		JSONArray paths = new JSONArray();

		if (resultCode == Activity.RESULT_OK && data != null) {
			// A multiple choice comes as clip data; a single one usually as the data uri.
			ClipData clipData = data.getClipData();
			if (clipData != null) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					paths.put(getPath(clipData.getItemAt(i).getUri()));
				}
			} else if (data.getData() != null) {
				paths.put(getPath(data.getData()));
			}
		}

		Log.d(LOG_TAG, "onActivityResult resultCode : " + resultCode + " paths : " + paths);
		String reason = (paths.length() > 0) ? "0" : "-1";
		Talrifen.getInstance().getMainApplication().sendFileUpDownEvent("on_select", reason, paths.toString());
	}

	private String getPath(Uri uri) {
		String path = FileUtils.getFilePath(context, uri);
		return (path != null) ? path : "";
	}
}
