/*
 * Talrifen is a process-wide singleton that connects the Android host to a native library loaded
 * when the class is first used. Its constructor reads the target SDK, fixes the storage paths,
 * optionally loads an XML config resource, copies the bundled ICU data and fonts out of assets,
 * relaxes StrictMode, records the UI thread, creates the helper singletons and finally hands the
 * class, context and asset manager to native code. Callers must then call initialize() on that
 * same thread before newApplication() will work. It keeps TalrifenApplication objects keyed by
 * string, with one of them marked as main. Device, locale, storage and network queries delegate to
 * SystemManager, NetworkUtils and similar helpers.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.talrifen.common.AlertManager;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.ConnectionDetector;
import com.talrifen.util.Constant;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.Version;
import com.talrifen.view.TalrifenView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class Talrifen {
	static private final String LOG_TAG = new String("NX");

	/**
	 * The first application registered becomes main automatically, and releaseApplication moves
	 * the role to another remaining entry. So this is non-null whenever applications is non-empty,
	 * and null only when the map is empty.
	 */
	private TalrifenApplication mainApplication;

	/**
	 * Keyed by the string passed to newApplication or derived there. Because this is a HashMap,
	 * iteration order is not insertion order, and that order decides which entry becomes main
	 * after the main one is released.
	 */
	private Map<String, TalrifenApplication> applications;

	private Context context;
	private TalrifenConfig config;
	private FirstExecution firstExecution;

	/**
	 * Stays 19 only if the package lookup in the constructor fails.
	 */
	private int targetSdkVersion;
	private String appPath;
	private String cachePath;
	private String tmpPath;
	private String externalStoragePath;

	/**
	 * Set only after nativeStart succeeds in initialize and cleared by destroy. newApplication
	 * refuses to run while it is false.
	 */
	private boolean initialized = false;
	/**
	 * True only when the talrifen_config resource exists and loading it threw no exception. The
	 * loadConfig overloads never change it.
	 */
	private boolean existConfig = false;

	/**
	 * These are lazily cached: null means not yet computed. Each is filled on its first query from
	 * the configuration at that moment, so later configuration changes are not reflected.
	 */
	private Boolean isLargeTablet;
	private Boolean isSmallTablet;
	private Boolean isTelevision;
	private Boolean hasMenuButton;

	private static Talrifen INSTANCE;

	static {
		// Runs once when the class is initialised, so every native method below has its library
		// bound before any instance exists. If loading fails, class initialisation fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("talrifen");
	}

	/**
	 * Stores the application context rather than the caller's context, so the singleton does not
	 * keep an Activity alive. Once INSTANCE exists, later context arguments are ignored.
	 */
	public static synchronized Talrifen createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new Talrifen(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Returns null until createInstance or getInstance(Context) has run.
	 */
	public static synchronized Talrifen getInstance() {
		return INSTANCE;
	}

	/**
	 * Locks Talrifen.class, the same monitor a static synchronized method uses, so this and
	 * createInstance cannot build two instances concurrently.
	 */
	public static Talrifen getInstance(Context context) {
		synchronized (Talrifen.class) {
			if (INSTANCE == null) {
				INSTANCE = new Talrifen(context.getApplicationContext());
			}
		}
		return INSTANCE;
	}

	/**
	 * The order of steps matters. The paths must exist before the asset copies, the UI thread is
	 * recorded before anything can call initialize, and nativeSetup comes last, after every
	 * Java-side singleton has been created.
	 */
	private Talrifen(Context context) {
		this.context = context;
		this.config = new TalrifenConfig();
		this.applications = new HashMap<String, TalrifenApplication>();
		this.firstExecution = new FirstExecution(context);

		// SDK version 정보
		this.targetSdkVersion = 19;
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			this.targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}

		// 경로 설정
		this.appPath = context.getFilesDir().getAbsolutePath() + "/";
		this.cachePath = context.getCacheDir().getAbsolutePath() + "/";
		// Derived once from cachePath, so a later setCachePath does not move it. For example, a
		// cache dir /data/x/cache gives /data/x/cache/tmp/.
		this.tmpPath = this.cachePath + "tmp/";
		// Unlike appPath and cachePath, this has no trailing slash.
		this.externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// The config resource is optional; when it is absent, or fails to parse, existConfig stays
		// false and the default TalrifenConfig is used.
		int config_resourceId = context.getResources().getIdentifier("talrifen_config", "xml", context.getPackageName());
		// getIdentifier returns 0 when the package has no xml resource with that name.
		if (config_resourceId > 0) {
			try {
				loadConfig(context.getResources().getXml(config_resourceId));
				this.existConfig = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "config error", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "config error", e);
			}
		}

		// Skips each icu_data file that already exists and copies the ones that are missing.
		copyAssets(); // assets/icu_data copy icu_data 
		copyAssetsFonts();

		// Replaces the current thread's policy with one that permits everything, so disk and
		// network calls on this thread are not flagged by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// A VmPolicy built with no detections, which sets a VM policy with no checks enabled.
		StrictMode.setVmPolicy(builder.build());

		// new Handler() binds to this thread's Looper, so construction must happen on a thread
		// that has one. initialize() later compares against this thread, so it is also the only
		// thread initialize accepts.
		ThreadUtils.setUiThread(Thread.currentThread(), new Handler());

		ResourceUtils.createInstance(context);
		TalrifenPermissionManager.createInstance(context);
		TalrifenPluginManager.createInstance(context);
		TalrifenExtendedAPIManager.createInstance(context);
		SystemManager.createInstance(context);
		TimerManager.createInstance();
		AlertManager.createInstance();
		FileDownload.createInstance(context);
		FileUpload.createInstance(context);
		TalrifenResourceManager.createInstance(context);
		NetworkUtils.setTLSProtocols();

		// 네이티브 초기화 인터페이스
		nativeSetup(Talrifen.class, this.context, Context.class, context.getResources().getAssets(), AssetManager.class);
	}

	/**
	 * Talrifen 인스턴스 Context 반환
	 * 
	 * @return Context
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * Talrifen 인스턴스 FirstExecution 반환
	 * 
	 * @return FirstExecution
	 */
	public FirstExecution getFirstExecution() {
		return this.firstExecution;
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig 반환
	 * 
	 * @return TalrifenConfig
	 */
	public TalrifenConfig getConfig() {
		return this.config;
	}

	/**
	 * Talrifen 인스턴스 SDK TargetVersion 반환
	 * 
	 * @return TargetSdkVersion
	 */
	public int getTargetSdkVersion() {
		return this.targetSdkVersion;
	}

	/**
	 * Talrifen files 경로 반환
	 * 
	 * @return appPath
	 */
	public String getAppPath() {
		return this.appPath;
	}

	/**
	 * Talrifen files 경로 설정
	 * 
	 * @param appPath
	 */
	public void setAppPath(String appPath) {
		// Only changes the stored string. newApplication and getCustomFontPath read it afterwards,
		// but files already copied during construction stay where they were.
		this.appPath = appPath;
	}

	/**
	 * Talrifen cache폴더 경로 설정
	 * 
	 * @param cachePath
	 */
	public void setCachePath(String cachePath) {
		// Does not update tmpPath, which was derived from the original cache path.
		this.cachePath = cachePath;
	}

	/**
	 * Talrifen 인스턴스 SDK cache폴더 경로 반환
	 * 
	 * @return cachePath
	 */
	public String getCachePath() {
		return this.cachePath;
	}

	/**
	 * Talrifen 인스턴스 App tmp폴더 경로 반환
	 * 
	 * @return tmpPath
	 */
	public String getTmpPath() {
		return this.tmpPath;
	}

	/**
	 * Talrifen 인스턴스 App tmp폴더 경로 설정
	 * 
	 * @param tmpPath
	 */
	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}

	/**
	 * Talrifen 인스턴스 SDK getExternalStoragePath() 반환
	 * 
	 * @return externalStoragePath
	 */
	public String getExternalStoragePath() {
		return this.externalStoragePath;
	}

	/**
	 * Talrifen 인스턴스 SDK externalStoragePath 설정
	 * 
	 * @param externalStoragePath
	 */
	public void setExternalStoragePath(String externalStoragePath) {
		this.externalStoragePath = externalStoragePath;
	}

	/**
	 * Talrifen 인스턴스 Config xml 존재여부 반환
	 * 
	 * @return boolean
	 */
	public boolean existConfig() {
		return this.existConfig;
	}

	/**
	 * Talrifen 인스턴스 ConfigFile 첫 실행여부
	 * 
	 * @return boolean
	 */
	public boolean isFirstRun() {
		return isFirstRun(false);
	}

	/**
	 * Talrifen 인스턴스 ConfigFile 첫 실행여부
	 * 
	 * @param strict
	 * @return boolean
	 */
	public boolean isFirstRun(final boolean strict) {
		return this.firstExecution.isFirstExe(strict);
	}

	/**
	 * Clears the first-execution flag held by FirstExecution, after which isFirstRun reports what
	 * FirstExecution stores.
	 */
	protected void setFirstRun() {
		this.firstExecution.setFirstExe(false);
	}

	public void storeUpdateType(final TalrifenUpdateManager updateManager) {
		this.firstExecution.storeUpdateType(updateManager);
	}

	public void restoreUpdateType(final TalrifenUpdateManager updateManager) {
		this.firstExecution.restoreUpdateType(updateManager);
	}

	public void enableAutoUpdate() {
		this.firstExecution.enableAutoUpdate();
	}

	public void disableAutoUpdate() {
		this.firstExecution.disableAutoUpdate();
	}

	public boolean isAutoUpdate() {
		return this.firstExecution.isAutoUpdate();
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig load
	 * 
	 * @param file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadConfig(File file) throws ParserConfigurationException, SAXException, IOException {
		// Every loadConfig overload feeds the same TalrifenConfig instance. Calling one after
		// construction works on the existing object rather than creating a new one.
		this.config.load(file);
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig load
	 * 
	 * @param is
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadConfig(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		this.config.load(is);
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig load
	 * 
	 * @param in
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadConfig(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		this.config.load(in);
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig load
	 * 
	 * @param uri
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadConfig(String uri) throws ParserConfigurationException, SAXException, IOException {
		this.config.load(uri);
	}

	/**
	 * Talrifen 인스턴스 TalrifenConfig load from xml
	 * 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void loadConfig(XmlResourceParser parser) throws XmlPullParserException, IOException {
		this.config.load(parser);
	}

	@Deprecated
	public TalrifenResourceManager getResourceManager() {
		// Returns null while no application has been created or after the last one was released.
		if (this.mainApplication == null) {
			return null;
		}
		return this.mainApplication.getResourceManager();
	}

	public void setJsFlags(String flags) {
		nativeSetJsFlags(flags);
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * The UI-thread check runs before the initialized check, so a call from another thread throws
	 * even when already initialized. A repeated call on the UI thread returns without calling
	 * nativeStart again.
	 */
	public synchronized void initialize() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "initialize: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}

		if (isInitialized()) {
			return;
		}

		nativeStart();
		this.initialized = true;
	}

	/**
	 * Calls nativeStop regardless of the current flag and leaves the applications map and
	 * mainApplication untouched.
	 */
	public synchronized void destroy() {
		nativeStop();
		this.initialized = false;
	}

	public TalrifenApplication newApplication() {
		return newApplication(null, false);
	}

	public TalrifenApplication newApplication(String key) {
		return this.newApplication(key, false);
	}

	/**
	 * With a duplicate key the existing application is returned and isMain is ignored. The shared
	 * TalrifenResourceManager is passed only when isMain is true and that manager exists. For
	 * example, a first call with a null key on an app without a label resource gets the key
	 * "default", creates the directory appPath + TALRIFEN_NAME in upper case, and becomes main
	 * because it is the only entry.
	 */
	public TalrifenApplication newApplication(String key, boolean isMain) {
		if (!this.initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if (key == null) {
			// labelRes is 0 when the manifest label is not a string resource, so the fallback key
			// is used.
			int labelId = this.context.getApplicationInfo().labelRes;
			if (labelId != 0) {
				key = this.context.getString(labelId);
			} else {
				key = "default";
			}
			File userAppPath = new File(TalrifenUtils.completePath(this.getAppPath(),
					Constant.TALRIFEN_NAME.toUpperCase()));
			TalrifenUtils.createDirectory(userAppPath);
		}

		if (this.applications.containsKey(key)) {
			return this.applications.get(key);
		}

		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		TalrifenApplication application = null;

		if (isMain && resourceManager != null) {
			application = new TalrifenApplication(this.context, key, resourceManager);
		} else {
			application = new TalrifenApplication(this.context, key);
		}

		this.applications.put(key, application);
		// After the put, a size of 1 means this is the only application, so it becomes main even
		// when isMain was false.
		if (this.applications.size() == 1) {
			isMain = true;
		}
		if (isMain) {
			this.mainApplication = application;
		}

		return application;
	}

	public Map<String, TalrifenApplication> getApplications() {
		return this.applications;
	}

	/**
	 * Returns null for an unknown key rather than throwing.
	 */
	public TalrifenApplication getApplication(String key) {
		if (!this.applications.containsKey(key)) {
			return null;
		}
		return this.applications.get(key);
	}

	public TalrifenApplication getMainApplication() {
		return this.mainApplication;
	}

	public void releaseApplication(TalrifenApplication application) {
		releaseApplication(application.getKey());
	}

	/**
	 * Unknown keys are ignored. Releasing a non-main application leaves mainApplication unchanged.
	 */
	public void releaseApplication(String key) {
		if (!this.applications.containsKey(key)) {
			return;
		}

		this.applications.remove(key);
		// Matches the main key either by reference or by equals. When the main application is
		// removed, whichever entry the HashMap iterator yields first becomes main, or
		// mainApplication becomes null if none remain.
		if (this.mainApplication.getKey() == key
				|| (key != null && key.equals(this.mainApplication.getKey()))) {
			if (this.applications.values().size() > 0) {
				this.mainApplication = this.applications.values().iterator().next();
			} else {
				this.mainApplication = null;
			}
		}
	}

	// TalrifenView
	private String getKeyByView(View v) {

		// Only TalrifenView and TalrifenPluginView carry an application. Any other view, or one
		// with no application attached, yields null.
		TalrifenApplication application = null;
		if (v instanceof TalrifenView) {
			TalrifenView target = (TalrifenView) v;
			application = target.getApplication();
		} else if (v instanceof TalrifenPluginView) {
			TalrifenPluginView target = (TalrifenPluginView) v;
			application = target.getApplication();
		}

		if (application == null) {
			return null;
		}

		return application.getKey();
	}

	/**
	 * Both locale helpers read the current resource configuration on each call, so they follow
	 * locale changes.
	 */
	private String getCountry() {
		return this.context.getResources().getConfiguration().locale.getCountry();
	}

	private String getLanguage() {
		return this.context.getResources().getConfiguration().locale.getLanguage();
	}

	// 플랫폼 관련
	// device 관련 함수
	private String getOsVersion() {
		// The value is logged at info level on every call.
		String osversion = SystemManager.getOsVersion();
		Log.i(LOG_TAG, "getOsVersion : " + osversion);
		return osversion;
	}

	private String getLibraryVersion() {
		return Version.TALRIFEN_ANDROID_VERSION;
	}

	private String getDeviceModel() {
		String devicemodel = SystemManager.getDeviceModelName();
		return devicemodel;
	}

	private String getProductType() {
		String producttype = SystemManager.getProductType();
		return producttype;
	}

	@Deprecated
	private String getPhoneUniqueID() {
		String phoneuniqueID = SystemManager.getPhoneUniqueID();
		return phoneuniqueID;

	}

	@Deprecated
	private String getPhoneNumber() {
		String phonenumber = SystemManager.getPhonenumber();
		return phonenumber;
	}

	@Deprecated
	private String getUserAppPath() {
		assert false;
		String userapppath = TalrifenUtils.completePath(this.getAppPath(), Constant.TALRIFEN_NAME.toUpperCase());
		Log.i(LOG_TAG, "getUserAppPath : " + userapppath);
		return userapppath;
	}

	private void getSDCardPath() {
		SystemManager.getsdCardPath();
	}

	private boolean getAccessibilityStatus() {
		boolean flag = SystemManager.getAccessibilityStatus();
		return flag;
	}

	private String computername() {

		String computername = SystemManager.getDevicename();
		return computername;

	}

	public String loginuser() {
		String loginuser = SystemManager.getUserName();
		return loginuser;

	}

	private int[] getScreenInfo() {
		int[] screeninfo = SystemManager.getScreenInfo();
		return screeninfo;
	}

	private int[] getScreenDP() {
		int[] screeninfo = SystemManager.getScreenDP();
		return screeninfo;
	}

	// device task bar의 높이값을 return
	private int getTaskBarSize() {
		int taskbarSize = SystemManager.getTaskBarSize();
		Log.i(LOG_TAG, "getTaskBarSize : " + taskbarSize);
		return taskbarSize;
	}

	/**
	 * This is the device's runtime API level, as opposed to targetSdkVersion, which is read from
	 * the package.
	 */
	private int getApiLevel() {
		int version = Build.VERSION.SDK_INT;
		return version;
	}

	private boolean hasVibrator() {
		Vibrator vibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator.hasVibrator();
	}

	/**
	 * A phone is whatever is neither a tablet nor a television.
	 */
	protected boolean isPhone() {
		return !isTablet() && !isTelevision();
	}

	protected boolean isTablet() {
		return (isLargeTablet() || isSmallTablet());
	}

	/**
	 * The screenLayout size bits decide the class. XLARGE counts as a large tablet and LARGE as a
	 * small tablet, while NORMAL and SMALL screens are neither, so isTablet is false for them.
	 */
	private boolean isLargeTablet() {
		if (isLargeTablet == null) {
			int screenLayout = this.context.getResources().getConfiguration().screenLayout;
			isLargeTablet = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		}

		return isLargeTablet;
	}

	private boolean isSmallTablet() {
		if (isSmallTablet == null) {
			int screenLayout = this.context.getResources().getConfiguration().screenLayout;
			isSmallTablet = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		}

		return isSmallTablet;
	}

	@SuppressLint("InlinedApi")
	public boolean isTelevision() {
		// Uses the package manager's television feature flag, not the screen size.
		if (isTelevision == null) {
			this.isTelevision = context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TELEVISION);
		}

		return isTelevision;
	}

	@SuppressLint("NewApi")
	protected boolean hasMenuButton() {
		if (hasMenuButton == null) {
			this.hasMenuButton = Boolean.TRUE;
			// Asks ViewConfiguration whether the device reports a permanent menu key, and caches
			// the answer for later calls.
			this.hasMenuButton = ViewConfiguration.get(this.context).hasPermanentMenuKey();
		}

		return this.hasMenuButton;
	}

	private String getFilesPath() {

		String path = this.getContext().getFilesDir().getPath();
		return path;
	}

	private String getExternalFilesPath() {
		String state = Environment.getExternalStorageState();
		// Returns null unless external storage reports MEDIA_MOUNTED. The cache variant below
		// follows the same rule.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return this.getContext().getExternalFilesDir(null).getPath();
		} else {
			return null;
		}
	}

	private String getExternalCachePath() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return this.getContext().getExternalCacheDir().getPath();
		} else {
			return null;
		}

	}

	private void setFilePermission(String path) {
		TalrifenUtils.changeFilePermission(path);
	}

	private String getRegisterationId() {
		// Delegates to the notification manager singleton built from this context.
		return TalrifenNotificationManager.getInstance(getContext()).getRegistrationId();
	}

	private boolean isInternetConnection() {
		// A new ConnectionDetector is made per call, so connectivity is checked afresh each time.
		ConnectionDetector detector = new ConnectionDetector(this.getContext());
		return detector.isConnectingToInternet();
	}

	private String getProxyForURI(String spec, String scheme, String host, int port) {

		return NetworkUtils.getProxyForURI(spec, scheme, host, port);
	}

	/**
	 * Maps the id and type to an Android resource id through ResourceUtils, then resolves that id
	 * as a string.
	 */
	public String getResource(int id, String type) {
		return getContext().getString(ResourceUtils.getInstance().getResourceID(id, type));
	}

	private String randomUUIDString() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Scans only the direct subdirectories of appPath and keeps those that contain FONT_RESOURCE.
	 * For example, if appPath/A has it and appPath/B does not, a one-element array is returned.
	 * Null is returned when appPath is not a directory or nothing matches.
	 */
	private String[] getCustomFontPath() {
		List<String> fontsPathList = new ArrayList<>();
		String localProjectsPath = getInstance().getAppPath();
		File localProjectsDir = new File(localProjectsPath);

		if (!localProjectsDir.isDirectory()) {
			return null;
		}

		File[] keyDirs = localProjectsDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		if (keyDirs.length <= 0) {
			return null;
		}

		for (File keyDir : keyDirs) {
			String customFontPath = TalrifenUtils.completePath(keyDir.getAbsolutePath(), Constant.FONT_RESOURCE);

			if (new File(customFontPath).exists()) {
				fontsPathList.add(customFontPath);
			}
		}

		return fontsPathList.size() > 0 ? fontsPathList.toArray(new String[0]) : null;
	}

	private void copyAssets() {
		// Targets the files directory plus the lower-case TALRIFEN_NAME, which is separate from
		// the upper-case user app directory that newApplication creates.
		String targetDir = TalrifenUtils.completePath(this.getFilesPath(), Constant.TALRIFEN_NAME.toLowerCase());
		AssetManager assetmanager = null;
		assetmanager = this.context.getResources().getAssets();

		File targetFile = new File(targetDir);
		if (!targetFile.exists()) {
			TalrifenUtils.createDirectory(targetDir);
		}
		String[] files = null;

		try {
			files = assetmanager.list("icu_data");
		} catch (IOException e) {
			Log.e("copyAssets", "Failed to get asset file list.", e);
		}
		// If listing fails, files stays null and nothing is copied. A failure on one file is
		// logged and the loop moves on to the next.
		if (files != null)
			for (String filename : files) {
				InputStream in = null;
				OutputStream out = null;
				try {

					in = assetmanager.open("icu_data" + File.separator + filename);

					File outFile = new File(targetDir, filename);

					// Skips only this file: an existing target file is taken to be in place already.
					if (outFile.exists()) {
						continue;
					}
					Log.e("TalrifenResourceManager", "filename=" + filename + ", targetDir=" + targetDir + ", outFile="
							+ outFile.toString());

					// Creates any missing parent directories before the output stream opens the
					// file.
					outFile.getParentFile().mkdirs();

					out = new FileOutputStream(outFile);

					copyFile(in, out);

				} catch (IOException e) {

					Log.e("copyAssets", "Failed to copy asset file: " + filename, e);
				} finally {
					// Each stream is closed in its own try block, so a failing close on one does
					// not skip the other.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// NOOP
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							// NOOP
						}
					}
				}
			}

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. The streams are left open for the caller
	 * to close.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private void copyAssetsFonts() {
		String assetsDir = "fonts";
		// Calls TalrifenResourceManager.getInstance(context) before createInstance runs further
		// down in the constructor, so this order must stay as it is.
		String destinationDir = TalrifenResourceManager.getInstance(context).getLocalProjectPath()
				+ "/_resource_/_font_/";
		AssetManager assetManager = context.getResources().getAssets();
		// Starts as an empty array, so if listing the assets throws, the loop below runs zero
		// times.
		String[] fontFilenames = {};

		try {
			fontFilenames = assetManager.list(assetsDir);
			if (!new File(destinationDir).exists()) {
				TalrifenUtils.createDirectory(destinationDir);
			}
		} catch (IOException e) {
		}

		for (String fontFilename : fontFilenames) {

			File copiedFont = new File(destinationDir, fontFilename);

			if (copiedFont.exists()) {
				continue;
			}

			// Try-with-resources closes both streams even when the copy throws. A failure is
			// logged and the remaining fonts are still tried.
			try (InputStream inputStream = assetManager.open(assetsDir + "/" + fontFilename);
			     OutputStream outputStream = new FileOutputStream(destinationDir + fontFilename)) {

				// The buffer is sized by available(), which for an asset stream is usually the
				// whole file, and is never smaller than 1024 bytes so read() can reach -1.
				int availableSize = inputStream.available();
				byte[] buffer = new byte[Math.max(availableSize, 1024)];
				int readSize;
				while ((readSize = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, readSize);
				}
				Log.d(LOG_TAG, "[UserFont]: " + fontFilename + " copy success." );
			} catch (IOException e) {
				Log.e(LOG_TAG, "[UserFont]: " + fontFilename + " copy failed.");
			}
		}
	}

	/**
	 * Goes through ResourceUtils.createInstance on each call, whereas getResource uses
	 * ResourceUtils.getInstance.
	 */
	public int getResourceID(int id, String type) {
		ResourceUtils ru = ResourceUtils.createInstance(context);
		return ru.getResourceID(id, type);
	}

	/**
	 * The constructor calls this as its last step, passing each object together with its Class so
	 * native code receives both.
	 */
	private native void nativeSetup(Class<Talrifen> talrifenClass, Context context, Class<Context> contextClass,
	        AssetManager assetManager, Class<AssetManager> assetManagerClass);

	private native void nativeSetJsFlags(String flags);

	/**
	 * Driven only by initialize(), while nativeStop is driven by destroy().
	 */
	private native void nativeStart();

	private native void nativeStop();

	private native void nativeExit();

}
