/*
 * Hosts a Talrifen application inside a FragmentActivity. onCreate finds or creates a
 * TalrifenApplication, keyed by the intent's "KeyName" extra or the app label, then applies the
 * configured theme, binds the Bluetooth LE service and loads the application into the layout.
 * Pause and resume register or unregister the connectivity and download receivers, switch
 * notification events, disconnect or reconnect push topics, and forward the change to native code.
 * Activity and permission results are routed by request code. A static Handler turns Bluetooth LE
 * service messages into JSON device events for the application.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadReceiver;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.deviceAPI.BluetoothLEConstants;
import com.talrifen.deviceAPI.CameraDelegate;
import com.talrifen.deviceAPI.FileDialogDelegate;
import com.talrifen.deviceAPI.ImagePickerDelegate;
import com.talrifen.event.TalrifenEventHandler;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.FileLog;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.webview.TalrifenWebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class TalrifenActivity extends FragmentActivity {
	private final static String LOG_TAG = "TalrifenActivity";
	/**
	 * Non-null only between onResume and onPause, and only when a FileDownload instance existed at
	 * resume time.
	 */
	FileDownloadReceiver fileDownloadReceiver = null;
	/**
	 * Set through setTalrifenWebViewInterface and used for file chooser and permission results;
	 * null until set.
	 */
	TalrifenWebView talrifenWebView;
	FileDialogDelegate fileDialogDelegate;
	ImagePickerDelegate imagePickerDelegate;
	CameraDelegate cameraDelegate;
	private TalrifenLayout mainView = null;
	private TalrifenView talrifenView = null;
	private TalrifenApplication talrifenApplication;
	/**
	 * Static, so it is shared by every instance; a receiver is unregistered only while it is still
	 * in this list.
	 */
	private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * True from onPause (and onDestroy) until onResume; the connectivity receiver reads it to
	 * decide between disconnecting and reconnecting push.
	 */
	private boolean paused;
	/**
	 * Points at the most recently constructed activity, because the constructor overwrites it even
	 * before onCreate runs.
	 */
	private static TalrifenActivity INSTANCE = null;

	public TalrifenActivity() {
		INSTANCE = this;
	}

	Timer initBLEMessageTimer = new Timer();
	/**
	 * Filled asynchronously by service_connection after bindService, and cleared on disconnect and
	 * in onDestroy, so it is null until the service connects.
	 */
	private BluetoothLEAdapterService bluetooth_le_adapter_service;

	/**
	 * @return the bluetooth_le_adapter_service
	 */
	public BluetoothLEAdapterService getBluetoothLEadapterService() {
		return bluetooth_le_adapter_service;
	}

	/**
	 * @param bluetooth_le_adapter_service the bluetooth_le_adapter_service to set
	 */
	public void setBluetoothLEadapterService(BluetoothLEAdapterService bluetooth_le_adapter_service) {
		this.bluetooth_le_adapter_service = bluetooth_le_adapter_service;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection service_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast only works because the bound service is the in-process
			// BluetoothLEAdapterService, which returns its LocalBinder.
			setBluetoothLEadapterService(((BluetoothLEAdapterService.LocalBinder) service).getService());

			// Giving the service this handler lets it post BLE events back; the handler holds only
			// a weak reference to the activity.
			bluetooth_le_adapter_service.setActivityHandler(bluetoothLE_Message_handler);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bluetooth_le_adapter_service = null;
		}
	};

	/**
	 * @return whether TX notification is enabled
	 */
	public boolean isEnabledTXNotification() {
		// Needs the service to be bound; before onServiceConnected the field is null.
		return bluetooth_le_adapter_service.isEnabledTXNotification();
	}
	
	public TalrifenApplication getTalrifenApplication()
	{
		return talrifenApplication;
	}

	protected TalrifenApplication createTalrifenApplication()
	{
		// Key name comes from the label string resource when labelRes is non-zero, else "default";
		// a label of "Demo" gives key "Demo".
		String newKeyName = "default";
		int labelId = getApplicationContext().getApplicationInfo().labelRes;
		if (labelId != 0) {
			newKeyName = getApplicationContext().getString(labelId);
		} else {
			newKeyName = "default";
		}
		return createTalrifenApplication(newKeyName);
	}

	protected TalrifenApplication createTalrifenApplication(String keyName)
	{
		// Creates the Talrifen singleton with the application context if needed and initializes it
		// once, before any application lookup.
		Talrifen.getInstance(getApplicationContext());
		if (!Talrifen.getInstance().isInitialized()) {
			Talrifen.getInstance().initialize();
		}
		
		talrifenApplication = Talrifen.getInstance().getApplication(keyName);
		// An application already registered and initialized under this key is not reused; a fresh
		// one is made under key + "@" + current millis, e.g. "Demo@12345".
		if (talrifenApplication != null && talrifenApplication.isInitialized() == true) {
			String newKeyName = keyName + "@" + new Date().getTime();
			talrifenApplication = Talrifen.getInstance().newApplication(newKeyName);
		}

		// No application is registered under this key yet, so one is created under the plain key.
		if (talrifenApplication == null) {
			talrifenApplication = Talrifen.getInstance().newApplication(keyName);
		}
		// Whichever branch produced it, the application is told that this activity is its main
		// activity.
		talrifenApplication.setMainActivity(this);
		return talrifenApplication;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Repeats the singleton setup because onCreate can run before createTalrifenApplication,
		// and FileLog is prepared afterwards with the same context.
		Talrifen.getInstance(getApplicationContext());
		if (Talrifen.getInstance().isInitialized() == false) {
			Talrifen.getInstance().initialize();
		}
		FileLog.getInstance(getApplicationContext());
		// On first creation the intent's "KeyName" extra picks the key; without it the label-based
		// key is used.
		if (talrifenApplication == null) {
			String keyString = getIntent().getStringExtra("KeyName");
			if (keyString != null) {
				createTalrifenApplication(keyString);
			} else {
				createTalrifenApplication();
			}
		}
		
		TalrifenResourceManager rm = talrifenApplication.getResourceManager();
		
		// Theme value 1 and 2 each pick a platform theme by numeric resource id, with a separate
		// id for API 21 and above; any other value keeps the manifest theme. It is set before
		// setContentView, which inflates the views with it.
		if ( rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK ) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				setTheme(16974372);	// Android 5.0 버전 이후부터 적용됨
			} else {
				setTheme(16973931);
			}
		} else if ( rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT ) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				setTheme(16974391);	// Android 5.0 버전 이후부터 적용됨
			} else {
				setTheme(16973934);
			}
		}

		// requestWindowFeature must come before setContentView, which installs the content; the
		// platform throws if features are requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getInstance().getResourceID(0, "layout"));

		Intent gattServiceIntent = new Intent(this, BluetoothLEAdapterService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection callback runs later, so
		// bluetooth_le_adapter_service is still null when onCreate returns.
		bindService(gattServiceIntent, service_connection, BIND_AUTO_CREATE);

		mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		// The layout view takes the application here, so talrifenApplication must already be set.
		mainView.loadApplication(talrifenApplication);

		// Reads the global Talrifen config, whereas onPause, onResume and onNewIntent read the
		// application's own config.
		if (Talrifen.getInstance().getConfig().enableNotification() == true) {
			// PUSH 에서 사용할 수 있도록 초기화.
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("TalrifenActivity", "TalrifenActivity onDestroy()");
		// Marks the activity paused so a connectivity broadcast arriving during teardown only
		// disconnects push.
		paused = true;

		// Checking the static list first avoids unregistering a receiver twice, which makes
		// unregisterReceiver throw IllegalArgumentException.
		if (null != xPushNetworkConnectionIntentReceiver && receivers.contains(xPushNetworkConnectionIntentReceiver) == true) {
			receivers.remove(xPushNetworkConnectionIntentReceiver);
			unregisterReceiver(xPushNetworkConnectionIntentReceiver);
		}

		// The application is destroyed before being released from the Talrifen registry, so its key
		// can be reused by a later createTalrifenApplication.
		talrifenApplication.destroy();
		if (talrifenApplication != null) {
			Talrifen.getInstance().releaseApplication(talrifenApplication);
		}

		if (mainView == null) {
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		}

		talrifenView = mainView.getMainView();
		// The clip listener is removed before mainView.onDestroy tears down the view.
		if (talrifenView.getClipChangeListener() != null) {
			talrifenView.ClipChangeRemoveListener();
		}
		mainView.onDestroy();

		super.onDestroy();

		// An explicit unbind does not trigger onServiceDisconnected, so the field is cleared by
		// hand afterwards.
		unbindService(service_connection);
		bluetooth_le_adapter_service = null;
	}

	@Override
	protected void onPause() {
		Log.e("TalrifenActivity", "TalrifenActivity onPause()");
		super.onPause();
		// Set after super.onPause so the connectivity receiver sees the paused state from here on.
		paused = true;

		if (mainView == null) {
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard attached to the main layout's window before the activity leaves
		// the foreground.
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		// Stopped here and restarted in onResume, so orientation callbacks arrive only while the
		// activity is visible.
		ScreenOrientationListener.getInstance().stopListening(this);

		// The receiver is unregistered and nulled so the next onResume registers a fresh one.
		if (FileDownload.getInstance() != null && receivers.contains(fileDownloadReceiver) == true) {
			receivers.remove(fileDownloadReceiver);
			unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		// Push topics are disconnected 100 ms later on the platform thread with sendByec true,
		// unlike the connectivity receiver, which passes false.
		disconnectPush(100L, true);

		if (talrifenApplication.getResourceManager().getConfig().enableNotification() == true) {
			// PUSH 에서 사용할 수 있도록 초기화.
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			// Notification events stay off while paused; onResume and onNewIntent switch them back
			// on.
			nm.setEnableEvents(false);
		}

		mainView.onPause();

		if (talrifenView == null) {
			talrifenView = mainView.getMainView();
		}
		// talrifenView may still be null if no touch or resume has set it, so it is looked up from
		// mainView before the native pause call.
		pausePlatform(talrifenApplication.getKey(), talrifenView);
	}

	/**
	 * Created once per activity in onResume and kept registered across pauses; only onDestroy
	 * unregisters it.
	 */
	XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		Log.e("TalrifenActivity", "TalrifenActivity onResume()");
		super.onResume();
		// Cleared right after super.onResume so broadcasts from now on may reconnect push.
		paused = false;

		if (talrifenApplication.getResourceManager().getConfig().enableNotification() == true) {
			// PUSH 에서 사용할 수 있도록 초기화.
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);
		}

		// Registered only once because onPause does not unregister or null this receiver.
		if (xPushNetworkConnectionIntentReceiver == null) {
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			receivers.add(xPushNetworkConnectionIntentReceiver);
			registerReceiver(xPushNetworkConnectionIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		if (mainView == null) {
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		}
		mainView.requestLayout();

		// talrifenView is looked up again on each resume; drawWindow(null) redraws it when the
		// layout has one.
		talrifenView = mainView.getMainView();
		if (talrifenView != null) {
			talrifenView.drawWindow(null);
		}
		ScreenOrientationListener.getInstance().startListener(this);

		// Registered for download-complete broadcasts only when a FileDownload instance exists and
		// no receiver is active.
		if (FileDownload.getInstance() != null && fileDownloadReceiver == null) {
			fileDownloadReceiver = new FileDownloadReceiver(this);
			receivers.add(fileDownloadReceiver);
			registerReceiver(fileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

		// Push topics are reconnected only when an active network is available and connected or
		// connecting.
		if (isConnected()) {
			recoverPush(100L);
		}

		if (Talrifen.getInstance().existConfig())
		{
			// These native mode switches run on every resume, driven by the global config, the
			// updater config and desktop mode.
			Native.TalrifenConfigMode();
		}

		if (talrifenApplication.getResourceManager().getConfig().getUpdatorConfig().isErrormsg()){
			Native.ShowErrorMsg();
		}

		if (IsDesktopMode())
			Native.DesktopMode();

		mainView.onResume();
		// mainView resumes before the native side; talrifenView may be null here if the layout had
		// no main view.
		resumePlatform(talrifenApplication.getKey(), talrifenView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Push intents delivered to an already running activity arrive here; events are enabled
		// before the intent is handled.
		if (talrifenApplication.getResourceManager().getConfig().enableNotification() == true) {
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);

			// push message
			nm.handleMessage(intent);
		}
	}
	
	public static TalrifenActivity getInstance()
	{
		return INSTANCE;
	}

	protected boolean isPaused()
	{
		return this.paused;
	}

	// Check if the device is connected to a network
	protected boolean isConnected() {
		// Returns true only when there is an active network that is available and connected or
		// connecting; with no active network, netInfo is null and the result is false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void setTalrifenWebViewInterface(TalrifenWebView talrifenWebView)
	{
		this.talrifenWebView = talrifenWebView;
	}

	public void setFileDialogDelegate(FileDialogDelegate delegate)
	{
		this.fileDialogDelegate = delegate;
	}

	public void setImagePickerDelegate(ImagePickerDelegate delegate)
	{
		this.imagePickerDelegate = delegate;
	}

	public void setCameraDelegate(CameraDelegate delegate)
	{
		this.cameraDelegate = delegate;
	}
	/**
	 * For the five known request codes only RESULT_OK and RESULT_CANCELED are forwarded; the web
	 * view receives just resultCode and data, while the others also get requestCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case Constant.WEBVIEW_FILE_CHOOSER:
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
					talrifenWebView.onActivityResult(resultCode, data);
				}
				break;
			case Constant.CAMERA_REQUESTCODE:
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
					cameraDelegate.onActivityResult(requestCode,resultCode,data);
				}
				break;
			case Constant.FILEUPLOAD_REQUESTCODE:
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
					FileUpload.getInstance().onActivityResult(requestCode,resultCode,data);
				}
				break;
			case Constant.FILEDIALOG_REQUESTCODE:
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
					fileDialogDelegate.onActivityResult(requestCode,resultCode,data);
				}
				break;
			case Constant.IMAGEPICKER_REQUESTCODE:
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
					imagePickerDelegate.onActivityResult(requestCode,resultCode,data);
				}
				break;

			default:
				// Any other request code goes to the extended API registered under that code;
				// unknown codes are silently dropped.
				TalrifenExtendedAPIManager em = TalrifenExtendedAPIManager.getInstance();
				TalrifenExtendedAPI extendedAPI = em.getExtendedAPIObject(requestCode);
				if(extendedAPI != null) extendedAPI.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permission, grantResults);
		Log.d("TalrifenActivity", "onRequestPermissionsResult ");


		// Web view permission requests come first; otherwise a registered extended API gets the
		// result, and only then the permission manager.
		if(requestCode == Constant.WEBVIEW_PERMISSIONS_REQUEST_CODE){
			talrifenWebView.onRequestPermissionsResult();
		}else
		{
			TalrifenExtendedAPIManager em = TalrifenExtendedAPIManager.getInstance();
			TalrifenExtendedAPI extendedAPI = em.getExtendedAPIObject(requestCode);
			if(extendedAPI != null)
			{
				extendedAPI.onRequestPermissionsResult(requestCode, permission, grantResults);
			}
			else
			{
				try {
					TalrifenPermissionManager.getInstance().onRequestPermissionsResult(requestCode,permission,grantResults);
				} catch (TalrifenPermissionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void callScript(String script)
	{
		if (script == null || script.length() == 0) {
			return;
		}

		// Wraps the script in an immediately invoked function on the application object, e.g.
		// "exit()" becomes "(function() { talrifen.getApplication().exit(); })();". Null or empty
		// scripts are ignored.
		String callScript = "(function() { talrifen.getApplication()." + script + "; })();";
		// The wrapped script is not evaluated here; it travels through the application as a
		// "_callscript" event with an empty third argument.
		talrifenApplication.sendTalrifenEvent("_callscript", callScript, "");
	}

	@SuppressWarnings("deprecation")
	protected static void disconnectPush(long delayMillis, final boolean sendByec) {
		final XPushHandler push = XPushHandler.getInstance();
		if (push == null) {
			return;
		}
		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if (handlers == null || handlers.size() <= 0) {
			return;
		}
		ThreadUtils.postToPlatformThread(new Runnable() {
			@Override
			public void run() {
				// Locks the shared topic list so it cannot change while the native handles are
				// walked; only connected topics are disconnected, with sendByec passed to native
				// code.
				synchronized (handlers) {
					int hsize = handlers.size();
					for (int i = 0; i < hsize; i++) {
						XPushTopicInfo topic = handlers.get(i);
						if (Native.XPushNativeIsConnected(topic.getXpushHandler())) {
							Native.XPushNativeDisconnect(topic.getXpushHandler(), sendByec);
						}
					}
				}
			}
		}, delayMillis);
	}

	@SuppressWarnings("deprecation")
	protected static void recoverPush(long delayMillis) {
		XPushHandler push = XPushHandler.getInstance();
		if (push == null) {
			return;
		}
		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();

		if (handlers == null || handlers.size() <= 0) {
			return;
		}
		ThreadUtils.postToPlatformThread(new Runnable() {
			@Override
			public void run() {
				synchronized (handlers) {
					int hsize = handlers.size();
					for (int i = 0; i < hsize; i++) {
						XPushTopicInfo topic = handlers.get(i);

						long xpushHandler = topic.getXpushHandler();
						String userId = topic.getUserId();
						String sessionId = topic.getSessionId();
						String projectId = topic.getProjectId();
						if (userId != null && userId.length() > 0) {
							if (Native.XPushNativeIsConnected(xpushHandler)) {
								Native.XPushNativeDisconnect(xpushHandler, false);
							}

							if (Native.XPushNativeConnect(xpushHandler, userId, sessionId, projectId)) {
								// After a successful connect, settings come from the main
								// application's resource manager, not from this activity's
								// application.
								TalrifenApplication application = Talrifen.getInstance().getMainApplication();
								TalrifenResourceManager rm = application.getResourceManager();

								for (String messageType : topic.messageTypeMap.keySet()) {
									List<String> messageIds = new ArrayList<String>();
									for (String messageId : topic.messageTypeMap.get(messageType)) {
										// Commands for a message type stop at the first failure;
										// for ids [m1, m2, m3] where m2 fails, only [m1] is
										// collected.
										if (Native.XPushNativeCommand(topic.getXpushHandler(), messageType, messageId) == false) {
											break;
										}
										messageIds.add(messageId);
									}

									if (messageIds.size() > 0) {
										if (rm != null && rm.getConfig().getPushServerConfig().isRequestMissingMessage() == true) {
											// The ids that succeeded are sent in a missing-message
											// request only when the push server config enables it.
											Native.XPushNativeRequestMessage(topic.getXpushHandler(), messageType, messageIds.toArray());
										}
									}
								}
							}
						}
					}
				}
			}
		}, 1000L);
	}

	// Reconnects or disconnects push topics when the network connectivity changes
	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			Log.i(LOG_TAG, "NetworkConnectionIntentReceiver onReceive()");
			// While paused or offline, push is always disconnected without sendByec, whatever the
			// broadcast says.
			if (isPaused() || !isConnected()) {
				TalrifenActivity.disconnectPush(100L, false);
			} else {
				Bundle extras = intent.getExtras();
				NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				State state = networkInfo.getState();
				// Otherwise the broadcast's own network state decides: connected or connecting
				// reconnects after 500 ms, any other state disconnects.
				boolean isConnected = state == State.CONNECTED || state == State.CONNECTING;
				if (isConnected) {
					TalrifenActivity.recoverPush(500L);
				} else {
					TalrifenActivity.disconnectPush(100L, false);
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	static class BluetoothLEMessageHandler extends Handler {

		private final WeakReference<TalrifenActivity> mWeakTalrifenActivity;

		public BluetoothLEMessageHandler(TalrifenActivity activity) {
			mWeakTalrifenActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrifenActivity weakActivity = mWeakTalrifenActivity.get();

			if (weakActivity == null) {
				return;
			}

			// Each message carries the target object id under "OBJECTID", and the what code picks
			// the reason sent in the JSON event.
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String objectIdBLE = bundle.getString("OBJECTID");

				try {
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("eventid","onsuccess");
					paramsObj.put("reason",BluetoothLEConstants.REASON_CONNECTED);
					weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE, "_onsuccess", paramsObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 2:
				Bundle bundle1 = msg.getData();
				String objectIdBLE1 = bundle1.getString("OBJECTID");

				try {
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("eventid","onsuccess");
					paramsObj.put("reason",BluetoothLEConstants.REASON_DISCONNECTED);
					weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE1, "_onsuccess", paramsObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 3:
				// Discovery results are sent only on API 19 and above, as one "_onsuccess" event
				// per GATT service with its UUID upper-cased.
				if(Build.VERSION.SDK_INT >= 19){
					List<BluetoothGattService> slist = weakActivity.bluetooth_le_adapter_service.getSupportedGattServices();

					Bundle bundle2 = msg.getData();
					String objectIdBLE2 = bundle2.getString("OBJECTID");
					{
						for (BluetoothGattService svc : slist) {
							try {
								JSONObject paramsObj = new JSONObject();
								paramsObj.put("eventid","onsuccess");
								paramsObj.put("reason",BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND);
								paramsObj.put("service_uuid",svc.getUuid().toString().toUpperCase());
								weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE2, "_onsuccess", paramsObj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			case 4:
				Bundle bundle3 = msg.getData();
				byte[] valueBytes = bundle3.getByteArray("VALUE");
				String objectIdBLE3 = bundle3.getString("OBJECTID");
				try {
					// The characteristic bytes are decoded as UTF-8 and sent as "message"; UTF-8
					// is always supported, but the checked exception must still be caught.
					String sValue = new String(valueBytes, "UTF-8");
					android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : "+sValue);
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("eventid","onsuccess");
					paramsObj.put("reason",BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE);
					paramsObj.put("message",sValue);
					weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE3, "_onsuccess", paramsObj.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 5:
				Bundle bundle4 = msg.getData();
				byte[] valueBytes1 = bundle4.getByteArray("VALUE");
				String objectIdBLE4 = bundle4.getString("OBJECTID");
				try {
					// Write results are decoded and logged, but the event carries only the reason,
					// not the written value.
					String sValue = new String(valueBytes1, "UTF-8");
					android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : "+sValue);
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("eventid","onsuccess");
					paramsObj.put("reason",BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);
					weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE4, "_onsuccess", paramsObj.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 7:
				Bundle bundle5 = msg.getData();
				bundle5.getString("TEXT");
				break;
			case 8:
				Bundle bundle6 = msg.getData();
				byte[] valueBytes6 = bundle6.getByteArray("VALUE");
				String objectIdBLE6 = bundle6.getString("OBJECTID");
				try {
					String sValue = new String(valueBytes6, "UTF-8");
					JSONObject paramsObj = new JSONObject();
					// Subscription values go out under a different event name,
					// "_onsubscriberesult", with the decoded value as "message".
					paramsObj.put("eventid","onsubscriberesult");
					paramsObj.put("message",sValue);
					paramsObj.put("reason",BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL);
					weakActivity.talrifenApplication.sendDeviceEvent(objectIdBLE6, "_onsubscriberesult", paramsObj.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	}

	/**
	 * Built during field initialization with this activity, then handed to the service in
	 * onServiceConnected.
	 */
	private final BluetoothLEMessageHandler bluetoothLE_Message_handler = new BluetoothLEMessageHandler(this);
	
	
	/**
	 * 
	 * @param listener instance of {@link TalrifenEventHandler} interface implemented by user,
	 * 			when event occur in talrifen application, it will be received.
	 */
	public void setTalrifenEventListener(TalrifenEventHandler listener) {
		// The listener is stored through a static TalrifenEventManager call rather than on this
		// activity.
		TalrifenEventManager.setEventhandler(listener);
	}
	/**
	 * On API 24 and above, reads by reflection a static int constant and an int field of the
	 * current Configuration and reports desktop mode when they are equal; if either field is
	 * missing, the result is false.
	 */
	private boolean IsDesktopMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {	//안드로이드 N버전 이상에서만 적용됨
			Configuration configuration = getResources().getConfiguration();
			try {
				Class configurationClass = configuration.getClass();
				if (configurationClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configurationClass) == configurationClass.getField("semDesktopModeEnabled").getInt(configuration)) {
					Log.d("TalrifenActivity","TalrifenActivity SEM_DESKTOP_MODE_ENABLED");
					return true;
				}
			} catch (IllegalAccessException | NoSuchFieldException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public void onBackPressed() { // 뒤로가기 버튼 사용안함.
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both views are looked up lazily because touches can arrive before onResume has set
		// talrifenView.
		if (mainView == null) {
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		}
		if (talrifenView == null) {
			talrifenView = mainView.getMainView();
		}
		// 멀티윈도우 모드의 SM-F711N 단말에서는 터치 이벤트를 렌더러로 직접 전달한다.
		boolean inMultiWindowMode = false;
		// isInMultiWindowMode exists only from API 24, so older devices always take the normal
		// dispatch path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			inMultiWindowMode = isInMultiWindowMode();
		}

		if ((inMultiWindowMode)
				&& (SystemManager.getProductType().equalsIgnoreCase("SM-F711N"))) {
			// On that product type in multi-window mode the touch skips normal view dispatch and
			// goes straight to the renderer, whose result is returned.
			return talrifenView.getRenderer().dispatchTouchEvent(ev);
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Native pause and resume hooks take the application key and the main view, which may be null.
	 */
	private native void pausePlatform(String keyName, TalrifenView view);

	private native void resumePlatform(String keyName, TalrifenView view);
}
