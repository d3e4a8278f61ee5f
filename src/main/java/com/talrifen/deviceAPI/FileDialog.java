/*
 * Opens Android's system pickers to load one or several files, save a document or choose a folder,
 * and reports the chosen paths as an "_onclose" device event. After the permission check,
 * executeFileDialog registers itself with the main activity, records the mode in mReason and
 * starts the picker; for a single load it also offers photo and video capture into temp files
 * created first. The result comes back through onActivityResult, which resolves URIs or capture
 * files to paths and hands them to sendResult, or sends reason 0 on cancel. mReason and both temp
 * paths carry state from launch to result, so a second open before the result arrives overwrites
 * them.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talrifen.TalrifenActivity;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog extends TalrifenPlugin implements FileDialogDelegate {
	private final static String LOG_TAG = "FileDialog";
	/**
	 * Open modes, compared with params.constOpenMode and echoed back as "reason" in the _onclose
	 * event; sendNoItemResult uses 0, which none of them takes.
	 */
	public static int LOAD = 1;
	public static int SAVE = 2;
	public static int MULTILOAD = 3;
	public static int SELFOLDER = 4;
	/**
	 * Capture targets, set only for LOAD and cleared otherwise; onActivityResult reads them to
	 * tell a camera result from a picked file.
	 */
	private String mPhotoFullPath = "";
	private String mVideoFullPath = "";
	/**
	 * Mode of the dialog opened last, kept until its result arrives so the result handlers know
	 * how to resolve and report it.
	 */
	private int mReason = 0;

	public FileDialog(String objectId) {
		super(objectId);
	}

	public Activity getActivity() {
		return getManager().getActivity();
	}

	@Override
	public void init(JSONObject paramObject) {
	}

	@Override
	public void release(JSONObject paramObject) {
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(getClass());

		if (npm.hasPermissions() == false) {
			npm.permissionrunUiThread();
			return;

		}

		executeFileDialog(paramObject);
	}

	@Override
	public TalrifenPluginManager getManager() {
		return super.getManager();
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeFileDialog(paramObject);
	}

	private void executeFileDialog(JSONObject paramObject) {
		// Only method "open" is handled; anything else returns without sending an event.
		if (false == isValidMethod(paramObject)) return;
		TalrifenActivity mainActivity = getApplication().getMainActivity();
		// Registers this instance so the main activity can pass the picker result to
		// onActivityResult.
		mainActivity.setFileDialogDelegate(this);

		Intent contentIntent = null;
		// A missing constOpenMode key falls back to LOAD inside getOpenMode.
		mReason = getOpenMode(paramObject);

		if (mReason == LOAD) {
			contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentIntent.setType(getAccept(paramObject));
		} else if (mReason == SAVE) {
			contentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
			// SAVE always creates a text/plain document named by strFileName and ignores accept.
			contentIntent.setType("text/plain");
			contentIntent.putExtra(Intent.EXTRA_TITLE, getFilename(paramObject));
		} else if (mReason == MULTILOAD) {
			contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			contentIntent.setType(getAccept(paramObject));
		} else if (mReason == SELFOLDER) {
			contentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		}

		if (mReason == LOAD) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			File photoFile = null;
			File videoFile = null;
			// Empty media files are created before launch so a camera app has somewhere to write,
			// and their paths are kept for the result.
			try {
				photoFile = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_PICTURES, "jpg");
				videoFile = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_MOVIES, "mp4");
				mPhotoFullPath = photoFile.getAbsolutePath();
				mVideoFullPath = videoFile.getAbsolutePath();
			} catch (IOException ex) {
				Log.e(LOG_TAG, "media file creation error ["+ex.toString()+"]");
				clearOutputFileName();
				// If the files can't be created, the paths are cleared and the plain picker opens
				// without the capture choices.
				mainActivity.startActivityForResult(contentIntent, Constant.FILEDIALOG_REQUESTCODE);
				return;
			}

			Uri photoFileNameUri;
			Uri videoFileNameUri;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				assert(photoFile != null);
				photoFileNameUri = FileProvider.getUriForFile(mainActivity,
											mainActivity.getPackageName() + ".fileprovider", photoFile);
				assert(videoFile != null);
				videoFileNameUri = FileProvider.getUriForFile(mainActivity,
											mainActivity.getPackageName() + ".fileprovider", videoFile);
			} else {
				photoFileNameUri = Uri.fromFile(photoFile);
				videoFileNameUri = Uri.fromFile(videoFile);
			}

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileNameUri);
			camcorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileNameUri);

			// The chooser shows the content picker and adds the photo and video capture intents as
			// extra choices.
			Intent chooser = new Intent(Intent.ACTION_CHOOSER);
			chooser.putExtra(Intent.EXTRA_INTENT, contentIntent);

			Intent[] intentArray =  {cameraIntent, camcorderIntent};
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
			mainActivity.startActivityForResult(chooser, Constant.FILEDIALOG_REQUESTCODE);
		} else {
			// Clearing the paths makes isCameraResult and isCamcorderResult false for this result,
			// since an empty path never exists as a file.
			clearOutputFileName();
			mainActivity.startActivityForResult(contentIntent, Constant.FILEDIALOG_REQUESTCODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		List<String> files;

		// Both temp paths are passed to FileUtils before the result is read, including paths that
		// were cleared to empty.
		FileUtils.tempMediaFileDeleteIfZeroSize(getActivity(), mPhotoFullPath);
		FileUtils.tempMediaFileDeleteIfZeroSize(getActivity(), mVideoFullPath);

		// requestCode is not checked here; result codes other than OK and CANCELED send no event.
		if (resultCode == Activity.RESULT_OK) {
			if (isMultiSelected(data)) {
				files = prepareMultiResult(data);
			} else {
				files = prepareSingleResult(data);
			}
			sendResult(files);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			sendNoItemResult();
		}
	}

	private boolean isValidMethod(JSONObject paramObject) {
		boolean isValid = false;
		try {
			String method = paramObject.getString("method");
			isValid = method.equals("open");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
		return isValid;
	}

	private int getOpenMode(JSONObject paramObject) {
		int nMode = LOAD;
		try {
			final JSONObject _params = paramObject.getJSONObject("params");
			nMode = _params.getInt("constOpenMode");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
		return nMode;
	}

	private String getFilename(JSONObject paramObject) {
		String filename = "";
		try {
			final JSONObject _params = paramObject.getJSONObject("params");
			filename = _params.getString("strFileName");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
		return filename;
	}

	private String getAccept(JSONObject paramObject) {
		String accept = "*/*";
		try {
			final JSONObject _params = paramObject.getJSONObject("params");
			accept = _params.getString("accept").length() > 0 ? _params.getString("accept") : "*/*";
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
		return accept;
	}

	/**
	 * A non-empty photo file means the camera wrote into it, which is how a capture is told apart
	 * from a picked file.
	 */
	private boolean isCameraResult() {
		File file = new File(mPhotoFullPath);
		return (file.exists() && file.length() > 0);
	}

	private boolean isCamcorderResult() {
		File file = new File(mVideoFullPath);
		return (file.exists() && file.length() > 0);
	}

	/**
	 * Counts as multiple only when ClipData holds more than one item; a ClipData with exactly one
	 * item goes through prepareSingleResult.
	 */
	private boolean isMultiSelected(Intent data) {
		boolean isMultiSelection = false;
		if (data != null && data.getClipData() != null) {
			isMultiSelection = data.getClipData().getItemCount() > 1;
		}
		return isMultiSelection;
	}

	private void clearOutputFileName() {
		mPhotoFullPath = "";	
		mVideoFullPath = "";	
	}

	private List<String> prepareSingleResult(Intent data) {
		List<String> files = new ArrayList<String>();
		String fullPath;

		// The checks run photo, then video, then the returned URI, so a non-empty capture file
		// wins over any URI in data.
		if (isCameraResult()) {
			fullPath = mPhotoFullPath;
		} else if (isCamcorderResult()) {
			fullPath = mVideoFullPath;
		} else {
			TalrifenActivity mainActivity = getApplication().getMainActivity();
			Uri uri = data.getData();

			if (mReason == SELFOLDER) {
				// The tree URI is turned into the document URI of the tree's root so that it can
				// be resolved to a path.
				Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
				// Only the exact root URI of the downloads provider is mapped to the public
				// Downloads directory; every other folder goes through FileUtils.getFilePath.
				if (isSelectedDownloadsInLeftDrawer(docUri)) {
					File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Folder paths end with "/" so that sendResult's getPath gives the folder
					// itself: "/sdcard/Download/" yields "/sdcard/Download".
					fullPath = file.getAbsolutePath() + "/";
				} else {
					fullPath = FileUtils.getFilePath(mainActivity, docUri) + "/";
				}
			} else {
				// Some pickers return a single selection only in ClipData; with no ClipData at all
				// an empty list is returned.
				if (uri == null) {
					ClipData clipdata = data.getClipData();
					if (clipdata == null) return files;

					if (clipdata.getItemCount() == 1) {
						uri = data.getClipData().getItemAt(0).getUri();
					}
				}

				fullPath = FileUtils.getFilePath(mainActivity, uri);
			}
		}

		// An unresolved path is reported as an empty string, so the list still holds one entry.
		files.add((fullPath != null) ? fullPath : "");

		return files;
	}

	private List<String> prepareMultiResult(Intent data) {
		List<String> files = new ArrayList<String>();

		ClipData clipdata = data.getClipData();
		if (clipdata == null) return files;

		// Items are resolved in ClipData order, and unresolved ones become empty strings, so
		// positions are kept.
		for (int i = 0; i < clipdata.getItemCount(); i++) {
			ClipData.Item item = clipdata.getItemAt(i);
			Uri uri = item.getUri();
			TalrifenActivity mainActivity = getApplication().getMainActivity();
			String fullPath = FileUtils.getFilePath(mainActivity, uri);

			files.add((fullPath != null) ? fullPath : "");
		}
		return files;
	}

	private void sendResult(List<String> files) {
		JSONObject eventInfo = new JSONObject();
		JSONArray virtualFiles = new JSONArray();

		// reason and path are rewritten with the same values on each pass; an empty list sends an
		// empty JSON object.
		for (String file : files) {
			String filename = getFileName(file);
			String filePath = getPath(file);
			try {
				eventInfo.put("reason", mReason);
				// The top-level path is filled only for SELFOLDER; other modes report "undefined"
				// and add each file to virtualfiles, e.g. "/a/b/c.txt" gives filename "c.txt",
				// fullpath "/a/b/c.txt" and path "/a/b".
				eventInfo.put("path", (mReason==SELFOLDER)?filePath:"undefined");
				if (mReason == SELFOLDER) {
					eventInfo.put("virtualfiles", "");
				} else {
					JSONObject virtualFile = new JSONObject();
					virtualFile.put("filename", filename);
					virtualFile.put("fullpath", file);
					virtualFile.put("path", filePath);
					virtualFiles.put(virtualFile);
					eventInfo.put("virtualfiles", virtualFiles);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		getApplication().sendDeviceEvent(getObjectId(), "_onclose", eventInfo.toString());
	}

	private String getFileName(String fullPath) {
		// With no "/" the whole string is the name; a folder path ending in "/" gives "".
		return fullPath.substring(fullPath.lastIndexOf("/") + 1);
	}
	
	private String getPath(String fullPath) {
		// Math.max keeps a string with no "/" from calling substring(0, -1), so that string and
		// "/x" both yield "".
		return fullPath.substring(0, Math.max(0, fullPath.lastIndexOf("/")));
	}

	private void sendNoItemResult() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Reason 0 marks a cancelled dialog, distinct from modes 1 to 4.
			jsonObject.put("reason", 0);
			jsonObject.put("virtualfiles", "");
			jsonObject.put("path", "");
		} catch (JSONException e) {}
		getApplication().sendDeviceEvent(getObjectId(), "_onclose", jsonObject.toString());
	}

	private boolean isSelectedDownloadsInLeftDrawer(Uri uri) {
		String uriString = uri.toString();
		
		// Compares the exact URI string only, so any other form of the same folder returns false.
		if (uriString.equals("content://com.android.providers.downloads.documents/tree/downloads/document/downloads")) {
			return true;
		}

		return false;
	}
}
