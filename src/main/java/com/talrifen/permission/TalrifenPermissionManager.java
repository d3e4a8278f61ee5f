package com.talrifen.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrifen.Talrifen;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.deviceAPI.AudioHandler;
import com.talrifen.deviceAPI.BluetoothLE;
import com.talrifen.deviceAPI.Call;
import com.talrifen.deviceAPI.Camera;
import com.talrifen.deviceAPI.Contact;
import com.talrifen.deviceAPI.FileDialog;
import com.talrifen.deviceAPI.GeoListener;
import com.talrifen.deviceAPI.ImagePicker;
import com.talrifen.deviceAPI.SmsManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapManager;

import org.json.JSONObject;

/**
 * Runtime permissions of the device APIs. setClazz picks the permissions the given class needs,
 * hasPermissions checks them and permissionrunUiThread asks the user for them from the main
 * activity. The last execute call keeps the JSON to replay: when the user grants, the stored
 * plugin, or else the FileDownload, SystemManager or map manager that the class names, gets
 * onPermissionGranted with it; when the user denies, a TalrifenPermissionException toast tells
 * which permissions were refused.
 */
public class TalrifenPermissionManager {

	private static final String LOG_TAG = "TalrifenPermissionManager";

	/**
	 * Differs from the activity codes in Constant, the web view's 2005 and the updater's 200.
	 */
	private static final int PERMISSION_REQUESTCODE = 3001;

	private static TalrifenPermissionManager INSTANCE;

	private Context context;
	private Class<?> clazz = null;
	private String[] permissions = new String[0];

	private TalrifenPermissionListener listener = null;
	private JSONObject jsonObj = null;
	private TalrifenMapManager mapManager = null;

	private TalrifenPermissionManager(Context context) {
		this.context = context;
	}

	/**
	 * The first context passed in is kept; later calls return the same instance unchanged.
	 */
	synchronized static public TalrifenPermissionManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenPermissionManager(context);
		}
		return INSTANCE;
	}

	synchronized static public TalrifenPermissionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Picks the permission set of the class; a class not listed needs none.
	 */
	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;

		if (clazz == Call.class) {
			permissions = new String[] { Manifest.permission.CALL_PHONE };
		} else if (clazz == Contact.class) {
			permissions = new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
		} else if (clazz == SmsManager.class) {
			permissions = new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE };
		} else if (clazz == Camera.class) {
			permissions = new String[] { Manifest.permission.CAMERA };
		} else if (clazz == ImagePicker.class || clazz == FileDialog.class) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
			} else {
				permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };
			}
		} else if (clazz == AudioHandler.class) {
			permissions = new String[] { Manifest.permission.RECORD_AUDIO };
		} else if (clazz == GeoListener.class || clazz == TalrifenMapManager.class) {
			permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		} else if (clazz == BluetoothLE.class) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissions = new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
			} else {
				permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
			}
		} else if (clazz == FileDownload.class || clazz == SystemManager.class) {
			// From Android 10 on, the public Downloads directory and the storage path need no
			// permission, and WRITE_EXTERNAL_STORAGE is no longer granted from 13 on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			} else {
				permissions = new String[0];
			}
		} else {
			permissions = new String[0];
		}
	}

	/**
	 * Whether every permission of the last class set is granted; always true below Android 6.
	 */
	public boolean hasPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for the permissions of the last class set, from the main activity on the UI thread.
	 * Returns at once; the answer arrives in onRequestPermissionsResult.
	 */
	public void permissionrunUiThread() {
		final String[] requested = permissions;
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
				ActivityCompat.requestPermissions(activity, requested, PERMISSION_REQUESTCODE);
			}
		});
	}

	/**
	 * Keeps the plugin and the JSON that onPermissionGranted replays after a grant.
	 */
	public void execute(TalrifenPlugin plugin, JSONObject jsonObj) {
		this.listener = plugin;
		this.jsonObj = jsonObj;
	}

	/**
	 * Keeps the JSON that onPermissionGranted replays after a grant; the listener is then the
	 * FileDownload, SystemManager or map manager that the class set at that time names.
	 */
	public void execute(JSONObject jsonObj) {
		this.listener = null;
		this.jsonObj = jsonObj;
	}

	public void setMapManager(TalrifenMapManager mapManager) {
		this.mapManager = mapManager;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) throws TalrifenPermissionException {
		if (requestCode != PERMISSION_REQUESTCODE) {
			return;
		}

		// An empty result means the request was interrupted, which counts as a denial.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		if (granted) {
			TalrifenPermissionListener target = getListener();
			Log.d(LOG_TAG, "onRequestPermissionsResult granted, listener : " + target);
			if (target != null) {
				target.onPermissionGranted(jsonObj);
			}
		} else {
			String reqPermission = "require permission : ";
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					reqPermission += "\n " + permission[i];
				}
			}
			throw new TalrifenPermissionException(context, reqPermission);
		}
	}

	private TalrifenPermissionListener getListener() {
		if (listener != null) {
			return listener;
		}
		if (clazz == FileDownload.class) {
			return FileDownload.getInstance();
		} else if (clazz == SystemManager.class) {
			return SystemManager.getInstance();
		} else if (clazz == TalrifenMapManager.class) {
			return mapManager;
		}
		return null;
	}
}
