/*
 * Shows an update screen before the main runtime activity starts. The screen syncs resources with
 * the server, downloads what is needed, then launches the startup activity with its URLs as
 * extras. The update begins from a delayed handler message posted on the first pre-draw. That
 * message runs updateProcess, which registers a sync callback on TalrifenUpdateManager; the
 * callback may show a confirmation dialog, start DownloadAsyncManager, or start the runtime.
 * Download progress returns through the OnDownloadResultListener methods to the view built by
 * createUpdatorView, which every caller casts to UpdatorStatusHandler. The setters keep values in
 * fields and, once Talrifen exists, forward them to a resource manager, and onCreate forwards the
 * stored ones again. updateRuntimeEngine opens the package installer for an APK, first asking for
 * the unknown-sources permission where the platform needs it.
 */
package com.talrifen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.talrifen.download.DownloadAsyncManager;
import com.talrifen.download.OnDownloadResultListener;
import com.talrifen.util.FileLog;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as both the activity and the download listener, so DownloadAsyncManager reports to the same
 * object that owns the status view and the dialogs.
 */
public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener {
	private final static String LOG_TAG = "TalrifenUpdatorActivity";

	/**
	 * Request code for the storage permission request; onRequestPermissionsResult matches it to
	 * choose how to react.
	 */
	private static final int REQUEST_APPDOWNLOAD = 0xC8;
	/**
	 * Holds a single entry; checkAppDownloadPermission checks index 0 and requests the whole array
	 * with the code above.
	 */
	private static final String[] AppDownloadManiPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private TalrifenUpdateManager updateManager = null;
	private SharedPreferences pref = null;
	private ResourceUtils resourceUtils = null;

	/**
	 * Ids handed to showDialog and switched on in onCreateDialog and onPrepareDialog; the four
	 * values must stay distinct.
	 */
	private final int UPDATE = 0x1000;
	private final int DOWNLOAD_FAIL = 0x1001;
	private final int NO_EXIST_RUN_FILE = 0x1002;
	private final int FORCE_CLOSE = 0x1003;

	private View updatorView;
	private String keyName = null;
	private String updateURL = null;
	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String script = null;
	/**
	 * Activity launched by startRuntime when no other class has been set.
	 */
	private Class<? extends Activity> startupClass = TalrifenActivity.class;

	/**
	 * Only the first pre-draw callback posts the start message and sets this to false; nothing in
	 * this class sets it back to true, so later resumes post nothing.
	 */
	private boolean mFirstDraw = true;

	/**
	 * The what code posted in onResume and tested by UpdateStartHandler; both sides read this one
	 * static field.
	 */
	private static int UPDATA_START = 0;
	private final int MAX_PERCENT = 100;

	/**
	 * startRuntime passes this value as the "KeyName" extra.
	 */
	protected String getKeyName() {
		return keyName;
	}

	/**
	 * Each setter stores the value locally and, once Talrifen exists, also pushes it to a resource
	 * manager. That is the application's manager when one is registered under keyName, otherwise
	 * the shared instance. Before Talrifen exists only the field is set, and onCreate copies the
	 * fields across later.
	 */
	protected void setKeyName(String keyName) {
		this.keyName = keyName;

		if (Talrifen.getInstance() == null) {
			return;
		}

		// The application is looked up with the key just stored, so the new key also decides which
		// resource manager receives it.
		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		// A null key is kept in the field but not forwarded, so the manager keeps its previous
		// key.
		if (this.keyName != null && resourceManager != null) {
			resourceManager.setKeyName(this.keyName);
		}
	}

	public String getStartupFilename() {
		return startupFilename;
	}

	/**
	 * Follows the same pattern as setKeyName, and the lookup uses the current keyName, so set the
	 * key first to reach the intended application's manager.
	 */
	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		if (this.startupFilename != null && resourceManager != null) {
			resourceManager.setStartupFilename(this.startupFilename);
		}
	}

	public String getStartupURL() {
		return startupURL;
	}

	public void setStartupURL(String startupURL) {
		this.startupURL = startupURL;

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		if (this.startupURL != null && resourceManager != null) {
			resourceManager.setStartupURL(this.startupURL);
		}
	}

	public String getProjectURL() {
		return projectURL;
	}

	/**
	 * Precondition: the argument must not be null, because isEmpty is called on it directly.
	 */
	public void setProjectURL(String projectURL) {
		// An empty project URL is stored as "/", so both the field and the manager get "/" rather
		// than an empty string.
		if (projectURL.isEmpty()) {
			this.projectURL = "/";
		} else {
			this.projectURL = projectURL;
		}

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		if (this.projectURL != null && resourceManager != null) {
			resourceManager.setProjectURL(this.projectURL);
		}
	}

	public String getBootstrapURL() {
		return bootstrapURL;
	}

	/**
	 * Precondition: the argument must not be null; an empty string is stored as "." before it is
	 * forwarded.
	 */
	public void setBootstrapURL(String bootstrapURL) {
		if (bootstrapURL.isEmpty()) {
			this.bootstrapURL = ".";
		} else {
			this.bootstrapURL = bootstrapURL;
		}

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		// Passes the manager's current isDirect value back in, so only the bootstrap URL changes
		// and the direct flag stays as it was.
		if (this.bootstrapURL != null && resourceManager != null) {
			resourceManager.setBootstrapURL(this.bootstrapURL, resourceManager.isDirect());
		}
	}

	public String getScript() {
		return script;
	}

	/**
	 * Only kept locally; it reaches the runtime solely as the "script" extra in startRuntime and
	 * is never forwarded to a resource manager.
	 */
	public void setScript(String script) {
		this.script = script;
	}

	public Class<? extends Activity> getStartupClass() {
		return startupClass;
	}

	/**
	 * Only kept locally; startRuntime reads it through getStartupClass when it builds the launch
	 * intent.
	 */
	public void setStartupClass(Class<? extends Activity> startupClass) {
		this.startupClass = startupClass;
	}

	/**
	 * Value for setRPP; onCreate forwards it again once the application's resource manager exists.
	 */
	private String remoteProtocolAddress = null;

	/**
	 * Same lookup and forwarding as the other setters; a null address is stored without being
	 * forwarded.
	 */
	public void setRPP(String address) {
		remoteProtocolAddress = address;

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		if (remoteProtocolAddress != null && resourceManager != null) {
			resourceManager.setRPP(remoteProtocolAddress);
		}
	}

	public String getRPP() {
		return remoteProtocolAddress;
	}

	/**
	 * Value for setBRK; like remoteProtocolAddress it is forwarded by the setter when Talrifen
	 * exists and again in onCreate.
	 */
	private String breakOnStart = null;

	public void setBRK(String brk) {
		breakOnStart = brk;

		if (Talrifen.getInstance() == null) {
			return;
		}

		TalrifenApplication application = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resourceManager = null;
		if (application != null) {
			resourceManager = application.getResourceManager();
		} else {
			resourceManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		}

		if (breakOnStart != null && resourceManager != null) {
			resourceManager.setBRK(breakOnStart);
		}
	}

	public String getBRK() {
		return breakOnStart;
	}

	/**
	 * Order matters: Talrifen, the application and the update manager are set up before the view,
	 * because createUpdatorView and the view setup read Talrifen's config and resourceUtils.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Talrifen and its application must exist before TalrifenUpdateManager and the
		// resource-manager copy below can use them.
		Talrifen talrifen = Talrifen.createInstance(this);
		if (!talrifen.isInitialized()) {
			talrifen.initialize();
		}
		// A key set before onCreate selects a named application; without one a fresh application
		// is made, it adopts the shared resource manager if there is one, and its generated key is
		// stored through setKeyName, which now forwards it because Talrifen exists.
		TalrifenApplication application = null;
		if (keyName != null) {
			application = talrifen.newApplication(keyName, true);
		} else {
			application = talrifen.newApplication();
			TalrifenResourceManager resourceManager;
			if ((resourceManager = TalrifenResourceManager.getInstance()) != null) {
				application.setResourceManager(resourceManager);
			}
			setKeyName(application.getKey());
		}

		// Binds the update manager to the same resource manager the application uses, so sync and
		// the downloads work on this application's resources.
		TalrifenUpdateManager.createInstance(getApplicationContext());
		TalrifenUpdateManager.getInstance().setResourceManager(application.getResourceManager());

		// Registers this activity with the application.
		application.setUpdatorActivity(this);

		// The StrictMode method is looked up and invoked by reflection; any failure is only
		// printed and onCreate continues.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Creates the file logger with this activity as context before the logging calls that
		// follow.
		FileLog.getInstance(this);
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreate");

		TalrifenUpdateManager.createInstance(this);
		// A permit-all thread policy keeps StrictMode from flagging disk or network work done on
		// the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ResourceUtils.createInstance(this);
		resourceUtils = ResourceUtils.getInstance();

		// The window feature has to be requested before setContentView below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Built after ResourceUtils exists, because each view's setup reads strings and drawable
		// ids through resourceUtils.
		updatorView = createUpdatorView();

		// Applies values that were set before Talrifen existed. In that case the setters above only
		// stored the fields.
		TalrifenResourceManager rm = application.getResourceManager();
		// Each value is forwarded only when it was set, so values the manager already holds are
		// not cleared with null.
		if (this.projectURL != null) {
			rm.setProjectURL(this.projectURL);
		}

		if (this.bootstrapURL != null) {
			rm.setBootstrapURL(this.bootstrapURL, rm.isDirect());
		}

		if (this.remoteProtocolAddress != null) {
			rm.setRPP(this.remoteProtocolAddress);
		}

		if (this.breakOnStart != null) {
			rm.setBRK(this.breakOnStart);
		}

		setStartupClass(this.startupClass);
		// The view installed here is the one onResume observes for its first draw.
		setContentView(updatorView);

		setTheme();
	}

	/**
	 * Maps the configured theme to a platform theme id, choosing by API level; any theme value
	 * other than dark or light leaves the current theme in place.
	 */
	private void setTheme() {
		TalrifenConfig config = Talrifen.getInstance(getApplicationContext()).getConfig();
		if (config.getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(16974372);
			} else {
				setTheme(16973931);
			}
		} else if (config.getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(16974391);
			} else {
				setTheme(16973934);
			}
		}
	}

	/**
	 * Style 100 selects OldUpdatorView2; style 0 and every other value select UpdatorView. Every
	 * call site casts the result to UpdatorStatusHandler, so a new style must return a View that
	 * implements it.
	 */
	public View createUpdatorView() {
		View createdView;
		TalrifenConfig config = Talrifen.getInstance().getConfig();
		switch (config.getApplicationConfig().getStyle()) {
			case 0:
				createdView = new UpdatorView(this);
				break;
			case 100:
				createdView = new OldUpdatorView2(this);
				break;
			default:
				createdView = new UpdatorView(this);
				break;
		}

		return createdView;
	}

	/**
	 * The task runs on the Timer's own thread, not the UI thread, and a new Timer is created per
	 * call; with delay 0 the runtime starts almost at once after the sync callback returns.
	 */
	private void setTimerUpdate(long delay) {
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				startRuntime();
				finish();
			}
		};
		Timer timer = new Timer();
		timer.schedule(timerTask, delay);
	}

	/**
	 * Entry point for the update check. It first restores the stored update type, then shows the
	 * spinner style. On first run it always syncs and downloads on success. Later runs sync only
	 * when auto update is on in either the update manager or Talrifen; otherwise the runtime starts
	 * at once.
	 */
	private void updateProcess() {
		// Also stores the update manager in the field that onCreateDialog and onResult read later,
		// so this method must run before those use it.
		final Talrifen talrifen = Talrifen.getInstance();
		updateManager = TalrifenUpdateManager.getInstance();
		// The stored update type is restored before any sync, so the sync runs with the type saved
		// by a previous successful check.
		talrifen.restoreUpdateType(updateManager);
		((UpdatorStatusHandler) updatorView).updateStyle(true);

		// On first run the sync result alone decides: success downloads even if nothing is
		// outdated, and failure shows DOWNLOAD_FAIL.
		if (talrifen.isFirstRun()) {
			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb c =
					new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
						public void onCheckUpdateResourceFromServer(boolean result) {
							TalrifenResourceManager resourceManager = updateManager.getResourceManager();
							TalrifenTypeDefinition newTypeDefinition = resourceManager.getTypeDefinition();
							// The update type is saved only when the sync succeeded and the new
							// type definition carries an update item, so a failed or partial sync
							// never overwrites it.
							if (result == true && newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null)
								talrifen.storeUpdateType(updateManager);

							if (result) {
								download();
							} else {
								showDialog(DOWNLOAD_FAIL);
							}
						}
					};
			updateManager.setOnCheckUpdateServerCb(c);
			try {
				((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
				// sync reports through the callback registered just above, so the callback has to
				// be set first; a TalrifenUpdateException skips the callback and shows the failure
				// dialog here.
				updateManager.sync();
			} catch (TalrifenUpdateException e) {
				e.printStackTrace();
				showDialog(DOWNLOAD_FAIL);
			}
		} else {
			// Called before the auto-update choice on every run except the first.
			updateManager.getResources();
			if (updateManager.isAutoUpdate()) {
				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb c =
						new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
							public void onCheckUpdateResourceFromServer(boolean result) {
								TalrifenResourceManager resourceManager = updateManager.getResourceManager();
								TalrifenTypeDefinition newTypeDefinition = resourceManager.getTypeDefinition();
								if (result == true && newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null)
									talrifen.storeUpdateType(updateManager);

								if (result) {
									// Example: with 3 outdated resources and force off, the UPDATE
									// dialog asks the user; with force on the download starts
									// without asking; with 0 outdated the runtime starts through
									// setTimerUpdate(0).
									if (updateManager.getOutdatedResources().size() > 0) {
										Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");
										if (!resourceManager.getConfig().getUpdatorConfig().isForce()) {
											showDialog(UPDATE);
										} else {
											download();
										}
									} else {
										setTimerUpdate(0);
									}

								} else {
									showDialog(DOWNLOAD_FAIL);
								}
							}
						};
				updateManager.setOnCheckUpdateServerCb(c);
				try {
					((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
					updateManager.sync();
				} catch (TalrifenUpdateException e) {
					e.printStackTrace();
					showDialog(DOWNLOAD_FAIL);
				}
			} else if (!updateManager.isAutoUpdate()) {
				// Fallback when the update manager has auto update off but Talrifen's flag is on;
				// onResult calls disableAutoUpdate after a completed download.
				if (talrifen.isAutoUpdate()) {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + talrifen.isAutoUpdate());

					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb c =
							new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
								public void onCheckUpdateResourceFromServer(boolean result) {
									TalrifenResourceManager resourceManager = updateManager.getResourceManager();
									TalrifenTypeDefinition newTypeDefinition = resourceManager.getTypeDefinition();
									if (result == true && newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null)
										talrifen.storeUpdateType(updateManager);

									if (result) {
										if (updateManager.getOutdatedResources().size() > 0) {
											Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");
											if (!resourceManager.getConfig().getUpdatorConfig().isForce()) {
												showDialog(UPDATE);
											} else {
												download();
											}
										} else {
											setTimerUpdate(0);
										}

									} else {
										showDialog(DOWNLOAD_FAIL);
									}
								}
							};
					updateManager.setOnCheckUpdateServerCb(c);
					try {
						((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
						updateManager.sync();
					} catch (TalrifenUpdateException e) {
						e.printStackTrace();
						showDialog(DOWNLOAD_FAIL);
					}
				} else {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + talrifen.isAutoUpdate());
					// Neither auto-update flag is set, so no sync runs and the runtime starts
					// straight away on this thread.
					startRuntime();
					finish();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onStart");
	}

	/**
	 * Launches the startup activity with this screen's settings as extras; callers follow it with
	 * finish.
	 */
	protected void startRuntime() {
		Intent intent = new Intent(this, getStartupClass());
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of the startup
		// class in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Extras from the launching intent are copied first, so the named extras put below replace
		// any of the same key that came in.
		intent.putExtras(getIntent());

		Log.i(LOG_TAG, "startupURL : " + startupURL);
		Log.i(LOG_TAG, "projectURL : " + projectURL);
		Log.i(LOG_TAG, "startupFilename : " + startupFilename);
		Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
		Log.i(LOG_TAG, "startupClass : " + getStartupClass().toString());
		// Values left null are still put, so the runtime receives a null extra for that key.
		intent.putExtra("KeyName", getKeyName());
		intent.putExtra("StartupURL", getStartupURL());
		intent.putExtra("ProjectURL", getProjectURL());
		intent.putExtra("StartupFilename", getStartupFilename());
		intent.putExtra("BootstrapURL", getBootstrapURL());
		intent.putExtra("script", getScript());
		startActivity(intent);
	}

	/**
	 * Only the install-permission request is handled, and resultCode is ignored:
	 * updateRuntimeEngine checks canRequestPackageInstalls again, so a still-denied permission
	 * brings the snackbar back.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_INSTALL_PERMISSION:
				// Uses the static path and name saved when the permission was missing.
				updateRuntimeEngine(apkFilePath, apkFileName);
				break;
			default:
				break;
		}
	}

	/**
	 * Request code for the unknown-app-sources settings screen started from the snackbar.
	 */
	private static final int REQUEST_INSTALL_PERMISSION = 400;
	/**
	 * Static so the APK location survives until onActivityResult, even on a new instance of this
	 * activity in the same process.
	 */
	private static String apkFilePath;
	private static String apkFileName;
	/**
	 * willExit marks that the installer was launched and willStop that an install-permission
	 * prompt is pending; download resets both and onResult reads them.
	 */
	private boolean willExit = false;
	private boolean willStop = false;

	/**
	 * Installs the APK at path/name. On API 26 and later without install permission it saves the
	 * location, shows a permission snackbar and sets willStop instead of installing.
	 */
	public void updateRuntimeEngine(String path, String name) {
		Log.d(LOG_TAG, "engineProcess apk=file://" + path + "/" + name);
		final Talrifen talrifen = Talrifen.getInstance();
		talrifen.getFirstExecution();

		boolean willUpdate = true;
		// Only API 26 and later have the per-app install permission, so older versions go straight
		// to the installer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PackageManager pm = getPackageManager();
			if (!pm.canRequestPackageInstalls()) {
				willUpdate = false;
				apkFilePath = path;
				apkFileName = name;

				// The snackbar is built on the UI thread, so this method may be called from
				// another thread.
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((UpdatorStatusHandler) updatorView).hideDialog();

						String allow_permission = ResourceUtils.getInstance().getStringFromResourceName("Allow_Permission");
						String ok_Action = ResourceUtils.getInstance().getStringFromResourceName("ok");
						Snackbar snackbar = Snackbar.make(updatorView, allow_permission, Snackbar.LENGTH_INDEFINITE);
						snackbar.setCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);
								// Event 1 is Snackbar's action dismissal, so tapping the button
								// leads to settings; any other dismissal shows the denied toast
								// and closes the screen.
								if (event != 1) {
									String denied_Permission = ResourceUtils.getInstance().getStringFromResourceName("Denied_Permission");
									Toast.makeText(TalrifenUpdatorActivity.this, denied_Permission, Toast.LENGTH_LONG).show();

									// finish is called from the Timer's thread rather than inside
									// the callback.
									TimerTask timerTask = new TimerTask() {
										@Override
										public void run() {
											TalrifenUpdatorActivity.this.finish();
										}
									};
									Timer timer = new Timer();
									timer.schedule(timerTask, 0);
								}
							}
						});

						snackbar.setAction(ok_Action, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the unknown-sources settings page for this package;
								// returning from it triggers onActivityResult with
								// REQUEST_INSTALL_PERMISSION.
								Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
								startActivityForResult(permission, REQUEST_INSTALL_PERMISSION);
							}
						});
						snackbar.show();
					}
				});
				// Set straight away, before the posted snackbar appears, so an onResult arriving
				// meanwhile returns without starting the runtime.
				willStop = true;
			}
		}

		// Repeats the reflective StrictMode call from onCreate before any Uri is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (willUpdate) {
			Intent install = new Intent("android.intent.action.VIEW");
			Uri uri;
			// From API 24 the installer gets a content Uri from FileProvider with read permission
			// granted; the authority is the package name plus ".fileprovider" and must match the
			// provider declared for this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(
						this, getApplicationContext().getPackageName() + ".fileprovider",
						new File(path + File.separator + name)
				);
				install.setDataAndType(uri, "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// Older versions get a plain file Uri built from the same path and name.
				uri = Uri.parse("file://" + path + File.separator + name);
				install.setDataAndType(uri, "application/vnd.android.package-archive");
			}

			// Set before the installer starts so a later onResult finishes this screen without
			// starting the runtime.
			willExit = true;
			startActivity(install);
			finish();
		}
	}

	/**
	 * updateEnd closes whatever progress UI the view created, so a dialog view does not leave its
	 * dialog open after this activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updatorView != null) {
			((UpdatorStatusHandler) updatorView).updateEnd();
		}

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onDestroy");
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity in memory.
	 */
	private static class UpdateStartHandler extends Handler {
		private final WeakReference<TalrifenUpdatorActivity> mActivity;

		/**
		 * Created in a field initializer during activity construction, so it uses the Looper of
		 * the thread that builds the activity.
		 */
		public UpdateStartHandler(TalrifenUpdatorActivity activity) {
			mActivity = new WeakReference<TalrifenUpdatorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrifenUpdatorActivity activity = mActivity.get();
			// The only message handled is the start signal from onResume.
			if (msg.what == UPDATA_START) {
				activity.updateProcess();
			}
		}
	}

	/**
	 * Must be created with the activity, because onResume posts to it on the first draw.
	 */
	private final UpdateStartHandler mHandler = new UpdateStartHandler(this);

	/**
	 * mFirstDraw 값이 true 인 경우에만, 화면 초기 생성 시 한번만 업데이트를 시작한다.
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// The start message is posted from pre-draw so the status view has been laid out, and the
		// one-second delay lets the screen show before the sync starts.
		updatorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (mFirstDraw) {
					Message msg = new Message();
					msg.what = UPDATA_START;
					mHandler.sendMessageDelayed(msg, 1000);

					mFirstDraw = false;
				}
				// Returning true lets the pending draw go ahead; returning false would cancel it.
				return true;
			}
		});
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onPause");
	}

	/**
	 * showDialog calls this once per id and reuses the dialog afterwards, so per-show text changes
	 * belong in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The confirmation message from the update manager is used when present, otherwise the
			// "needupdate" string.
			case UPDATE: {
				Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreateDialog UPDATE");
				String confirmationMessage = null;
				boolean cancelable = true;

				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if (updateManager != null) {
					confirmationMessage = updateManager.getConfirmationMessage();
				}

				TalrifenConfig config = Talrifen.getInstance().getConfig();
				if (config != null) {
					cancelable = config.getUpdatorConfig().isCancelable();
				}

				AlertDialog dialog;
				// A cancelable dialog lets the user skip the update: Cancel, or back, still starts
				// the runtime with the current resources.
				if (cancelable) {
					dialog = new AlertDialog.Builder(this)
							.setMessage((confirmationMessage != null ?
									confirmationMessage : resourceUtils.getStringFromResourceName("needupdate"))
							)
							.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									download();
								}
							})
							.setNegativeButton(resourceUtils.getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									startRuntime();
									finish();
								}
							})
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									startRuntime();
									finish();
								}
							})
							.create();
					// Outside taps are ignored in both variants, so only a button or back can
					// close the dialog.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
				} else {
					// A non-cancelable dialog offers only OK to download or Exit, which closes the
					// screen without starting the runtime.
					dialog = new AlertDialog.Builder(this)
							.setMessage((confirmationMessage != null ?
									confirmationMessage : resourceUtils.getStringFromResourceName("needupdate"))
							)
							.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									download();
								}
							})
							.setNegativeButton(resourceUtils.getStringFromResourceName("exit", "Exit"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									finish();
								}
							})
							.setCancelable(false)
							.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
				}

				return dialog;
			}
			// Opens with "loadingFail" on first run and "updateFail" otherwise; the update
			// manager's error text is appended when the config enables error messages.
			case DOWNLOAD_FAIL: {
				String alertMsg = "";
				final Talrifen talrifen = Talrifen.getInstance();
				if (talrifen.isFirstRun()) {
					alertMsg = resourceUtils.getStringFromResourceName("loadingFail");
				} else {
					alertMsg = resourceUtils.getStringFromResourceName("updateFail");
				}

				TalrifenConfig config = Talrifen.getInstance().getConfig();
				// Reads the updateManager field that updateProcess sets.
				if (config.getUpdatorConfig().isErrormsg() && updateManager.getErrorMsg() != null) {
					alertMsg += updateManager.getErrorMsg();
				}

				// Cannot be cancelled: OK is the only exit and it closes this screen.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(alertMsg)
						.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				return dialog;
			}
			// Same shape as the failure dialog with the "notexist" string; OK closes the screen.
			case NO_EXIST_RUN_FILE: {
				String alertMsg = "";

				alertMsg = resourceUtils.getStringFromResourceName("notexist");

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(alertMsg)
						.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				return dialog;
			}
			// Shown by onResult after an update that needs a restart on a later run; OK only
			// closes this screen.
			case FORCE_CLOSE: {
				String alertMsg = "";

				alertMsg = resourceUtils.getStringFromResourceName("force_close");

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(alertMsg)
						.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Refreshes the cached UPDATE dialog with the latest confirmation message each time it is
	 * shown, because onCreateDialog ran only on the first show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case UPDATE:
				String confirmationMessage = null;

				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if (updateManager != null) {
					confirmationMessage = updateManager.getConfirmationMessage();
				}

				// The dialog is cast to AlertDialog because onCreateDialog builds one for UPDATE.
				AlertDialog alert = (AlertDialog) dialog;
				alert.setMessage(this.resourceUtils.getStringFromResourceName("needupdate"));
				alert.setMessage(confirmationMessage != null ? confirmationMessage : this.resourceUtils.getStringFromResourceName("needupdate"));
				super.onPrepareDialog(id, alert);
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Entry to downloading, used after a successful first-run sync, a forced update or OK in the
	 * UPDATE dialog.
	 */
	private void download() {
		checkWifi();
		Log.i(LOG_TAG, "=========download Start=========");
		willExit = false;
		willStop = false;
		// The manager is not kept; progress and results come back through onStart, onDownloading,
		// onError and onResult on this activity.
		new DownloadAsyncManager(TalrifenUpdatorActivity.this, updateManager, this);
	}


	/**
	 * Saves the address reported by the Wi-Fi connection info under "uniqueID" in the "macPre"
	 * preferences; a SecurityException is printed and nothing is saved.
	 */
	private void checkWifi() {
		pref = getSharedPreferences("macPre", 0);
		getSharedPreferences("macPref", 0);

		WifiManager wifiManager;
		WifiInfo wifiInfo;
		try {
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();

			// commit writes synchronously on the calling thread.
			String address = wifiInfo.getMacAddress();
			SharedPreferences.Editor ed = pref.edit();

			ed.putString("uniqueID", address); // 저장
			ed.commit();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the status view to a determinate bar at 0 of count before any file progress
	 * arrives.
	 */
	@Override
	public void onStart(int requestCode, final int count) {
		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(0, count, 0);
	}

	/**
	 * A DOWNLOAD type shows the downloading message and DECOMPRESS the install message; other
	 * types keep the current message while the bar still advances.
	 */
	@Override
	public void onDownloading(final int requestCode, final int status, final int count, final int total, final String type) {
		Log.i(LOG_TAG, "[Download] onDownloading: " + requestCode + ", Count: " + count + ", Status=" + status);

		// type must not be null, because equals is called on it.
		if (type.equals("DOWNLOAD")) {
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("downloadingforupdates"));
		} else if (type.equals("DECOMPRESS")) {
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("installforupdates"));
		}

		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(count, total, status);
	}

	/**
	 * Skipped while the activity is finishing, so no failure dialog is shown for a screen that is
	 * closing.
	 */
	@Override
	public void onError(int requestCode, int errorCode) {
		Log.i(LOG_TAG, "[Download] onError: " + requestCode + ", ErrorCode: " + errorCode);
		if (!TalrifenUpdatorActivity.this.isFinishing()) {
			showDialog(DOWNLOAD_FAIL);
		}
	}

	/**
	 * Decides what happens after a download completes: early exits for a pending permission prompt
	 * or a launched installer, a second pass for an asset-based first run, and otherwise start the
	 * runtime or ask for a restart.
	 */
	@Override
	public void onResult(int requestCode) {
		final Talrifen talrifen = Talrifen.getInstance();
		TalrifenConfig config = talrifen.getConfig();
		boolean needRestart = config.getUpdatorConfig().isRestart();
		// A pending install-permission prompt owns the screen, so nothing else happens until the
		// user answers.
		if (willStop) {
			return;
		}
		// The installer was started, so this screen only closes.
		if (willExit) {
			finish();
			return;
		}

		// Example: on a first run, online, with update type "update" and resources taken from
		// assets, updateProcess runs again so a sync against the server follows the asset setup.
		if (NetworkUtils.isConnected(this.getApplicationContext(), true) && updateManager.getUpdateType().equalsIgnoreCase("update") && talrifen.isFirstRun() && updateManager.getResourceLocation() == TalrifenUpdateManager.ResourceLocation.Asset) {
			this.updateProcess();
			return;
		}

		// A required restart on a later run shows FORCE_CLOSE instead of starting the runtime; on
		// first run the runtime starts anyway.
		if (needRestart) {
			if (!talrifen.isFirstRun()) {
				Log.i(LOG_TAG, "=========update..=========");
				showDialog(FORCE_CLOSE);
			} else {
				startRuntime();
				finish();
			}
		} else {
			startRuntime();
			finish();
		}

		// Reached after every branch except the early returns above, so auto update is turned off
		// even when finish was just called.
		talrifen.disableAutoUpdate();
	}

	/**
	 * Below API 23 permissions are granted at install time, so this returns true there.
	 */
	private boolean hasPermission(String perm) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Below API 23 this returns without calling updateProcess, so the caller must start the update
	 * on its own there.
	 */
	private void checkAppDownloadPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		// With the permission already held, the update starts at once; otherwise the system
		// request is made, with or without a rationale snackbar first.
		if (!hasPermission(AppDownloadManiPermission[0])) {
			// The rationale branch records RuntimePermKey false and RuntimePermRetryKey true
			// before asking, so a later denial takes the plain denied path.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, AppDownloadManiPermission[0])) {

				Log.d(LOG_TAG, "checkAppDownloadPermission :: shouldShowRequestPermissionRationale called ~~");

				((UpdatorStatusHandler) updatorView).hideDialog();

				String allow_permission = ResourceUtils.getInstance().getStringFromResourceName("Allow_Permission");
				String ok_Action = ResourceUtils.getInstance().getStringFromResourceName("ok");
				Snackbar snackbar = Snackbar.make(updatorView, allow_permission, Snackbar.LENGTH_INDEFINITE);
				snackbar.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						Log.d(LOG_TAG, "checkAppDownloadPermission :: setCallback.onDismissed ~~ event=" + event);
						if (event != 1) {
							String denied_Permission = ResourceUtils.getInstance().getStringFromResourceName("Denied_Permission");
							Toast.makeText(TalrifenUpdatorActivity.this, denied_Permission, Toast.LENGTH_LONG).show();

							TimerTask timerTask = new TimerTask() {
								public void run() {
									TalrifenUpdatorActivity.this.finish();
								}
							};
							Timer timer = new Timer();
							timer.schedule(timerTask, 0);
						}
					}
				});

				// Re-shows the progress dialog hidden for the snackbar before requesting the
				// permission again.
				snackbar.setAction(ok_Action, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((UpdatorStatusHandler) updatorView).showDialog();
						Log.d(LOG_TAG, "checkAppDownloadPermission :: setAction.onClick ~~");
						final Talrifen talrifen = Talrifen.getInstance();
						final FirstExecution fe = talrifen.getFirstExecution();
						fe.setRuntimePermKey(false);
						fe.setRuntimePermRetryKey(true);
						ActivityCompat.requestPermissions(
								TalrifenUpdatorActivity.this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
					}
				});
				snackbar.show();
			} else {
				// Direct request with RuntimePermKey true; if a rationale request set the retry
				// key earlier, a denial now points the user to app settings.
				Log.d(LOG_TAG, "checkAppDownloadPermission :: requestPermissions called ~~");

				final Talrifen talrifen = Talrifen.getInstance();
				final FirstExecution fe = talrifen.getFirstExecution();
				fe.setRuntimePermKey(true);
				ActivityCompat.requestPermissions(
						TalrifenUpdatorActivity.this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
			}
		} else {
			// The permission is already held, so the update process starts straight away.
			Log.d(LOG_TAG, "checkAppDownloadPermission :: onResume 이미권한이 있는 경우 ~~  mFirstDraw=" + mFirstDraw);
			updateProcess();
		}
	}

	/**
	 * A grant starts the update; a denial shows a snackbar whose button closes this screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_APPDOWNLOAD:
				// Success needs exactly one result and it must be granted, matching the
				// single-entry permission array.
				if ((grantResults.length == 1 &&
				     grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					Log.d(LOG_TAG, "onRequestPermissionsResult SUCC ~~ grantResults[0]=" + grantResults[0] + ", mFirstDraw=" + mFirstDraw);
					updateProcess();
				} else {
					// Example: retry key true and RuntimePermKey true, after a rationale request
					// followed by a direct one, leads to the settings snackbar; any other
					// combination gets the plain denied snackbar.
					final Talrifen talrifen = Talrifen.getInstance();
					final FirstExecution fe = talrifen.getFirstExecution();

					Log.d(LOG_TAG, "onRequestPermissionsResult FAIL ~~ ==> grantResults[0]=" + grantResults[0] + ", ==> fe.isRuntimePermKey()=" + fe.isRuntimePermKey() + ", ==> fe.isRuntimePermRetryKey()=" + fe.isRuntimePermRetryKey());
					String allow_StoragePermission = ResourceUtils.getInstance().getStringFromResourceName("Allow_StoragePermission");
					String denied_Permission = ResourceUtils.getInstance().getStringFromResourceName("Denied_Permission");
					String ok_Action = ResourceUtils.getInstance().getStringFromResourceName("ok");
					if (fe.isRuntimePermRetryKey() && fe.isRuntimePermKey() == true) {
						((UpdatorStatusHandler) updatorView).hideDialog();
						Snackbar snackbar = Snackbar.make(updatorView, allow_StoragePermission, Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(ok_Action, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
								TalrifenUpdatorActivity.this.finish();
								// finish is called before the settings page opens, so returning
								// from settings does not come back to this screen.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
										.setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
							}
						});
						snackbar.show();
					} else {
						((UpdatorStatusHandler) updatorView).hideDialog();
						Snackbar snackbar = Snackbar.make(updatorView, denied_Permission, Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(ok_Action, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
								TalrifenUpdatorActivity.this.finish();
							}
						});
						snackbar.show();
					}
				}
		}
	}

	/**
	 * Status view with the splash image as background and a ProgressDialog on top for progress,
	 * selected by style 100.
	 */
	protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler {
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0, current = 0, status = 0;
		private String message;
		private ImageView backgroundView;
		private ProgressDialog progressDialog;

		public OldUpdatorView2(Context context) {
			super(context);
			setup();
		}

		public OldUpdatorView2(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		/**
		 * Reads the message, both orientation images and the splash scale and color from config,
		 * then adds the image filling the frame.
		 */
		protected void setup() {
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId = resourceUtils.getResourceID(6, "drawable");

			backgroundView = new ImageView(getContext());
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
			backgroundView.setAdjustViewBounds(false);

			TalrifenConfig.SplashConfig splashConfig = Talrifen.getInstance().getConfig().getSplashConfig();
			String scaleType = splashConfig.getScaleType();
			String backgroundColor = splashConfig.getBackgroundColor();

			// Maps "stretch" to FIT_XY, "contain" to FIT_CENTER, "auto" to CENTER and "cover" to
			// CENTER_CROP; unknown or missing values fall back to FIT_XY.
			if (scaleType != null) {
				switch (scaleType) {
					case "stretch":
						backgroundView.setScaleType(ScaleType.FIT_XY);
						break;
					case "contain":
						backgroundView.setScaleType(ScaleType.FIT_CENTER);
						break;
					case "auto":
						backgroundView.setScaleType(ScaleType.CENTER);
						break;
					case "cover":
						backgroundView.setScaleType(ScaleType.CENTER_CROP);
						break;
					default:
						backgroundView.setScaleType(ScaleType.FIT_XY);
				}
			} else {
				backgroundView.setScaleType(ScaleType.FIT_XY);
			}

			// Color.parseColor throws IllegalArgumentException on a string it cannot parse, such
			// as a malformed hex value.
			if (backgroundColor != null) {
				setBackgroundColor(Color.parseColor(backgroundColor));
			}

			addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		/**
		 * Swaps the background image to match the current orientation.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
		}

		/**
		 * Quiet mode shows no dialog at all; otherwise the dialog is created once and rebuilt only
		 * when the spinner or bar style has to change.
		 */
		public void updateStyle(boolean indeterminate) {
			int dlgPosInt;
			TalrifenConfig config = Talrifen.getInstance().getConfig();
			if (config.getUpdatorConfig().isQuiet()) {
				return;
			}

			// The style and indeterminate flag are fixed when the dialog is created, so a style
			// change needs a new dialog.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				progressDialog.setProgressNumberFormat("0/0");
				dlgPosInt = config.getApplicationConfig().getDialogPosition();

				// Position 0 moves the dialog up by a third of the screen height and 2 moves it
				// down by a quarter; example: on a 1920-pixel screen y is -640 or 480. Other
				// values keep it centered.
				switch (dlgPosInt) {
					case 0:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params0 = progressDialog.getWindow().getAttributes();
						params0.width = WindowManager.LayoutParams.WRAP_CONTENT;
						params0.height = WindowManager.LayoutParams.WRAP_CONTENT;
						params0.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					case 2:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params2 = progressDialog.getWindow().getAttributes();
						params2.width = WindowManager.LayoutParams.WRAP_CONTENT;
						params2.height = WindowManager.LayoutParams.WRAP_CONTENT;
						params2.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
						params.width = WindowManager.LayoutParams.WRAP_CONTENT;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
						break;
				}

				progressDialog.show();
			} else if (progressDialog.isIndeterminate() != indeterminate) {
				// The old dialog is dismissed before its replacement is shown, so only one
				// progress dialog is on screen at a time.
				progressDialog.dismiss();
				progressDialog = null;

				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				progressDialog.setProgressNumberFormat("0/0");
				dlgPosInt = config.getApplicationConfig().getDialogPosition();
				switch (dlgPosInt) {
					case 0:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params3 = progressDialog.getWindow().getAttributes();
						params3.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					case 2:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params5 = progressDialog.getWindow().getAttributes();
						params5.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams params4 = progressDialog.getWindow().getAttributes();
						break;
				}

				progressDialog.show();
			}
		}

		/**
		 * Each file counts as 100 progress units, with status as the percent of the current file.
		 */
		@Override
		public void updateStatus(int current, int max, final int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (progressDialog != null) {
				// Example: 5 files give a maximum of 500.
				if (progressDialog.getMax() != this.max * 100) {
					progressDialog.setMax(this.max * 100);
				}

				// Example: file 3 at 40 percent gives 100 * 2 + 40 = 240 of 500; with current at 0
				// from onStart the value is negative.
				progressDialog.setProgress(100 * (this.current - 1) + status);

				// Shows "3/5" in place of the default progress numbers.
				progressDialog.setProgressNumberFormat(this.current + "/" + this.max);
			}
		}

		/**
		 * The message is kept even without a dialog so a dialog created later shows it.
		 */
		@Override
		public void updateMessage(String message) {
			this.message = message;
			if (progressDialog == null) {
				return;
			}
			progressDialog.setMessage(message);
		}

		/**
		 * dismiss closes the dialog for good; hideDialog below only hides it so showDialog can
		 * bring it back.
		 */
		@Override
		public void updateEnd() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void hideDialog() {
			if (progressDialog != null) {
				progressDialog.hide();
			}
		}

		@Override
		public void showDialog() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Same background setup as OldUpdatorView2, with progress shown in a LoadingDialog instead of
	 * a ProgressDialog.
	 */
	protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler {
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0, current = 0, status = 0;
		private String message;
		private ImageView backgroundView;
		private LoadingDialog loadingDialog;

		public OldUpdatorView(Context context) {
			super(context);
			setup();
		}

		public OldUpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		protected void setup() {
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId = resourceUtils.getResourceID(6, "drawable");

			backgroundView = new ImageView(getContext());
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
			backgroundView.setAdjustViewBounds(false);

			TalrifenConfig.SplashConfig splashConfig = Talrifen.getInstance().getConfig().getSplashConfig();
			String scaleType = splashConfig.getScaleType();
			String backgroundColor = splashConfig.getBackgroundColor();

			if (scaleType != null) {
				switch (scaleType) {
					case "stretch":
						backgroundView.setScaleType(ScaleType.FIT_XY);
						break;
					case "contain":
						backgroundView.setScaleType(ScaleType.FIT_CENTER);
						break;
					case "auto":
						backgroundView.setScaleType(ScaleType.CENTER);
						break;
					case "cover":
						backgroundView.setScaleType(ScaleType.CENTER_CROP);
						break;
					default:
						backgroundView.setScaleType(ScaleType.FIT_XY);
				}
			} else {
				backgroundView.setScaleType(ScaleType.FIT_XY);
			}

			if (backgroundColor != null) {
				setBackgroundColor(Color.parseColor(backgroundColor));
			}

			addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
		}

		/**
		 * Quiet mode creates no dialog.
		 */
		public void updateStyle(boolean indeterminate) {
			TalrifenConfig config = Talrifen.getInstance().getConfig();
			if (config.getUpdatorConfig().isQuiet()) {
				return;
			}

			// mode 0: indeterminate wait dialog, mode 1: progress dialog
			if (loadingDialog == null) {
				// The first dialog is always made in wait mode 0, whatever indeterminate asks for;
				// a later call with a different style rebuilds it.
				loadingDialog = new LoadingDialog(getContext());
				loadingDialog.createWaitDialog(0);
			} else if ((loadingDialog.mMode == 0) != indeterminate) {
				// The old dialog is dismissed and replaced by one in the mode matching
				// indeterminate.
				loadingDialog.dismiss();
				loadingDialog = null;

				loadingDialog = new LoadingDialog(getContext());
				if (indeterminate)
					loadingDialog.createWaitDialog(0);
				else
					loadingDialog.createWaitDialog(1);
			}
		}

		/**
		 * Same 100-units-per-file scale as OldUpdatorView2, plus an overall percent for the count
		 * text.
		 */
		@Override
		public void updateStatus(int current, int max, final int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (loadingDialog != null) {
				if (loadingDialog.mProgressBar.getMax() != this.max * 100) {
					loadingDialog.mProgressBar.setMax(this.max * 100);
				}

				// Example: file 3 of 5 at 40 percent gives (200 + 40) / 5 = 48 with integer
				// division.
				loadingDialog.setCount(this.current, this.max, ((100 * (this.current - 1) + status) / this.max));
				loadingDialog.mProgressBar.setProgress(100 * (this.current - 1) + status);
			}
		}

		@Override
		public void updateMessage(String message) {
			this.message = message;
			if (loadingDialog == null) {
				return;
			}
			loadingDialog.setUpdateTxt(message);
		}

		@Override
		public void updateEnd() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void hideDialog() {
			if (loadingDialog != null) {
				loadingDialog.hide();
			}
		}

		@Override
		public void showDialog() {
			if (loadingDialog != null) {
				loadingDialog.show();
			}
		}
	}

	/**
	 * Status view that draws its bar and message inside its own layout instead of a dialog; the
	 * default choice in createUpdatorView.
	 */
	protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler {
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0, current = 0, status = 0;
		private String message;
		private ImageView backgroundView;
		private StatusView statusView;
		private NumberFormat percentFormat;

		public UpdatorView(Context context) {
			super(context);
			setup();
		}

		public UpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		/**
		 * The percent format drops fractions, so progress shows as whole percentages.
		 */
		protected void setup() {
			// Formatting follows the default locale, so the sign and its position can differ by
			// device.
			percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(0);

			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId = resourceUtils.getResourceID(6, "drawable");

			backgroundView = new ImageView(getContext());
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
			backgroundView.setAdjustViewBounds(false);

			TalrifenConfig.SplashConfig splashConfig = Talrifen.getInstance().getConfig().getSplashConfig();
			String scaleType = splashConfig.getScaleType();
			String backgroundColor = splashConfig.getBackgroundColor();

			if (scaleType != null) {
				switch (scaleType) {
					case "stretch":
						backgroundView.setScaleType(ScaleType.FIT_XY);
						break;
					case "contain":
						backgroundView.setScaleType(ScaleType.FIT_CENTER);
						break;
					case "auto":
						backgroundView.setScaleType(ScaleType.CENTER);
						break;
					case "cover":
						backgroundView.setScaleType(ScaleType.CENTER_CROP);
						break;
					default:
						backgroundView.setScaleType(ScaleType.FIT_XY);
				}
			} else {
				backgroundView.setScaleType(ScaleType.FIT_XY);
			}

			if (backgroundColor != null) {
				setBackgroundColor(Color.parseColor(backgroundColor));
			}

			addView(backgroundView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				backgroundView.setImageResource(portraitImageId);    //Drawable상수값.
			else
				backgroundView.setImageResource(landscapeImageId);    //Drawable상수값.
		}

		/**
		 * Adds the StatusView once; later calls only flip the bar's indeterminate flag when it
		 * differs from the value given at creation.
		 */
		public void updateStyle(boolean indeterminate) {
			// The first call passes the stored message, so text set before the view existed still
			// appears.
			if (statusView == null) {
				statusView = new StatusView(getContext());
				statusView.setup(indeterminate, message);
				addView(statusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			} else if (statusView.indeterminate != indeterminate) {
				statusView.progressView.setIndeterminate(indeterminate);
			}
		}

		/**
		 * Uses the same 100-units-per-file scale as the other views and adds a percentage line
		 * under the message.
		 */
		public void updateStatus(final int current, final int max, final int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (statusView == null) {
				return;
			}

			// The bar is created in StatusView.setup, so it exists whenever statusView does.
			if (statusView.progressView != null) {
				if (statusView.progressView.getMax() != this.max * 100) {
					statusView.progressView.setMax(this.max * 100);
				}

				statusView.progressView.setProgress(100 * (this.current - 1) + this.status);
			}

			// messageView is null in quiet mode, so no text is shown; the max check prevents
			// dividing by zero before any count arrives.
			if (statusView.messageView != null && statusView.progressView.getMax() > 0) {
				double percent = (double) statusView.progressView.getProgress() / (double) statusView.progressView.getMax();
				// Example: 240 of 500 gives 0.48, shown as the message, then a new line with "48%
				// (3/5)" in an English locale.
				statusView.messageView.setText(message + "\n" + percentFormat.format(percent) + " (" + this.current + "/" + this.max + ")");
			}
		}

		/**
		 * Replaces the whole text, so the percent line disappears until the next updateStatus.
		 */
		@Override
		public void updateMessage(String message) {
			this.message = message;
			if (statusView == null) {
				return;
			}

			if (statusView.messageView != null) {
				statusView.messageView.setText(message);
				statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		/**
		 * Removes the status view but keeps the field, so a later updateStyle toggles the detached
		 * view instead of adding a new one.
		 */
		@Override
		public void updateEnd() {
			if (statusView != null) {
				removeView(statusView);
			}
		}

		/**
		 * This view has no dialog, so the hide and show calls made around permission snackbars
		 * leave it as it is.
		 */
		@Override
		public void hideDialog() {

		}

		@Override
		public void showDialog() {

		}


		/**
		 * Vertical layout holding a spacer and a row that centers the bar and the message.
		 */
		protected class StatusView extends LinearLayout {
			protected ProgressBar progressView;
			protected TextView messageView;
			protected boolean indeterminate = true;

			public StatusView(Context context) {
				super(context);
			}

			public StatusView(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);
			}

			/**
			 * The text line is left out in quiet mode and the bar is kept.
			 */
			protected void setup(boolean indeterminate, String message) {
				this.indeterminate = indeterminate;
				TalrifenConfig config = Talrifen.getInstance().getConfig();
				boolean quiet = config.getUpdatorConfig().isQuiet();
				setOrientation(VERTICAL);

				LinearLayout vframe = new LinearLayout(getContext());
				vframe.setOrientation(VERTICAL);
				vframe.setBackgroundColor(Color.TRANSPARENT);
				progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
				progressView.setIndeterminate(indeterminate);
				progressView.setBackgroundColor(Color.TRANSPARENT);
				vframe.addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// messageView stays null in quiet mode, and UpdatorView checks it before every
				// text update.
				if (!quiet) {
					messageView = new TextView(getContext());
					messageView.setText(message);
					messageView.setTextColor(Color.LTGRAY);
					messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					messageView.setGravity(Gravity.CENTER_HORIZONTAL);
					messageView.setBackgroundColor(Color.TRANSPARENT);
					vframe.addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}

				// The row surrounds the bar and text with two empty views weighted 1.0 and gives
				// the content 0.8.
				LinearLayout hframe = new LinearLayout(getContext());
				hframe.setOrientation(HORIZONTAL);
				hframe.setBackgroundColor(Color.TRANSPARENT);

				hframe.addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, 1.0f));
				hframe.addView(vframe, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, 0.8f));
				hframe.addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, 1.0f));

				// With both heights wrap_content, the 0.2 and 1.0 weights split the spare height 1
				// to 5, so the bar row begins about a sixth of the way down.
				addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, 0.2f));
				addView(hframe, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
	}

	/**
	 * Contract shared by the status views; the activity reaches updatorView only through it, so
	 * any view returned by createUpdatorView must implement it.
	 */
	public interface UpdatorStatusHandler {
		void updateStyle(boolean indeterminate);

		void updateStatus(int current, int max, int status);

		void updateMessage(String message);

		void updateEnd();

		void hideDialog();

		void showDialog();
	}
}
