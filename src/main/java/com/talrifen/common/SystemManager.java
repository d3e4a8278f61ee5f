/*
 * Gives static access to device facts (brand, model, OS release, screen size in pixels and dp,
 * status and navigation bar heights, accessibility state, device and account names) and sends the
 * external storage path to native code. Every static helper that reads the context goes through
 * the singleton, so createInstance must run before them; getInstance returns null until then. The
 * SD-card path request is the one flow that carries state: getsdCardPath puts a JSON object keyed
 * "SystemManager" with the SD-card type into the shared permission manager. When permission is
 * granted, onPermissionGranted reads that key back and sends the path.
 */
package com.talrifen.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.Native;
import com.talrifen.Talrifen;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemManager extends Activity implements TalrifenPermissionListener{
	private static final String LOG_TAG = "SystemManager";
	public SystemManager(Context context){
		this.context = context;
	}

	private Context context;

	/**
	 * @return Context
	 */
	public Context getContext() {
		return context;
	}

	private static SystemManager INSTANCE;

	/**
	 * Only the first call builds the instance, and it stores the application context of its
	 * argument; later calls return that same object and ignore their argument. synchronized stops
	 * two threads from both seeing null and creating two instances.
	 */
	static synchronized public SystemManager createInstance(Context context) {

		if (INSTANCE == null) {

			INSTANCE = new SystemManager(context.getApplicationContext());
		}
		return INSTANCE;
	}
	/**
	 * Returns null until createInstance has run, so each helper below that calls getContext() on
	 * the result needs createInstance first.
	 */
	static synchronized public SystemManager getInstance() {
		return INSTANCE;
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {		
		// Stays 0 when the key is missing or is not an int, which falls to the default branch and
		// does nothing.
		int type=0;
		try {
			type = paramObject.getInt("SystemManager");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		switch (type) {
		// Value 1, the same value getsdCardPath puts under the "SystemManager" key, so this case
		// answers that request.
		case SDCARD_PATH_TYPE:
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.d(LOG_TAG, "onPermissionGranted path : "+path);
			Native.GetSDcardPath(path);
			break;

		default:
			break;
		}		
	}


	/**
	 * Call TELEPHONY module 
	 * @return telnumber
	 */
	@Deprecated
	public static String getPhonenumber(){
		// "unknown" survives only when a SecurityException is thrown; otherwise the method returns
		// whatever getLine1Number gives, which may be null.
		String phoneNum = "unknown";
		try {
			Context ctx = SystemManager.getInstance().getContext();
			TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telManager.getLine1Number();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}

		return phoneNum;
	}

	/**
	 * Call WIFI Manager module 
	 * @return MacAddress
	 */
	@Deprecated
	public static String getPhoneUniqueID(){
		// Same pattern as above: "unknown" is kept only on SecurityException, and otherwise the
		// value comes from the current Wi-Fi connection info.
		String macAddress = "unknown";
		try {
			Context ctx = SystemManager.getInstance().getContext();
			WifiManager wfManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			macAddress = wfManager.getConnectionInfo().getMacAddress();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}

		return macAddress;
	}


	/**
	 * Call Device Brand
	 * @return Device Brand
	 */
	public static String getDeviceModelName(){
		// Returns Build.BRAND, the brand string; the model string comes from getProductType.
		String DeviceBrand = android.os.Build.BRAND;
		return DeviceBrand;
	}
	/**
	 * Call Product Type
	 * @return Product Type
	 */
	public static String getProductType(){
		String ProductType = android.os.Build.MODEL;
		return ProductType;
	}
	/**
	 * Call System Version 
	 * @return VERSION.RELEASE
	 */
	public static String getOsVersion(){
		String olsVersion = android.os.Build.VERSION.RELEASE;
		return olsVersion;
	}

	/**
	 * Call getWindowVisibleDisplayFrame() 
	 * @return taskBarSize
	 */
    public static int getTaskBarSize() {  
		// With a main activity, the top edge of the window's visible frame is the height covered
		// above it, so a frame starting at y=63 gives 63 pixels; without an activity the
		// resource-based status bar height is used.
		Activity activity = (Activity)Talrifen.getInstance().getMainApplication().getMainActivity();

		if(activity == null)
			return getStatusBarSize();

		Rect r = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
    }

	/**
	 * Returns the height of the status bar in pixels, or 0 if unknown
	 * @return statusBarSize
	 */
	public static int getStatusBarSize() {
		Context ctx = SystemManager.getInstance().getContext();
		Resources resources = ctx.getResources();

		// Looks up the platform's own dimension by name; getIdentifier returns 0 when it is
		// absent, which leads to the 0 result.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Returns the height of the soft navigation bar in pixels, or 0 if there is none
	 * @return navigationBarSize
	 */
	public static int getNavigationBarSize() {
		Context ctx = SystemManager.getInstance().getContext();
		Resources resources = ctx.getResources();

		boolean hasSoftNavigationBar = false;

		// The platform flag "config_showNavigationBar" decides when it exists; otherwise a device
		// lacking either a hardware Back or a hardware Home key is taken to have an on-screen bar.
		int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		if (resourceId > 0) 
		{
			hasSoftNavigationBar = resources.getBoolean(resourceId);
		}
		else
		{
			hasSoftNavigationBar = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		}

		// A device with both hardware keys and no flag ends here with 0, without the height ever
		// being read.
		if(!hasSoftNavigationBar) return 0;

		resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}

		return 0;
	}


	private static int getNavigationBarHideBarEnabled() 
	{
		// -1 means the setting is absent or could not be read; the status check below treats only
		// 1 as enabled.
		int nHideBarEnabled = -1;

		try {
			Context ctx = SystemManager.getInstance().getContext();
			nHideBarEnabled = Settings.Global.getInt(ctx.getContentResolver(), "navigationbar_hide_bar_enabled");
		} catch (Settings.SettingNotFoundException e) {
			// setting not present: keep -1
		}
		catch (Throwable t)
		{
			// any other failure: keep -1
		}

		return nHideBarEnabled;

	}

	private static String getEnableHideNavigationApps() 
	{
		Context ctx = SystemManager.getInstance().getContext();
		String strHideApps = "";
		// Settings.System.getString returns null when the setting does not exist, so the caller
		// has to allow null.
		strHideApps = Settings.System.getString(ctx.getContentResolver(), "enable_hide_navigation_apps");

		return strHideApps;
	}

	/**
	 * Reports true when either device setting says the navigation bar may be hidden for this app:
	 * the package name appears in the app-list setting, or the global hide-bar flag equals 1.
	 */
	public static boolean getNavigationBarStatus()
	{
		boolean bHideBarLG = false;
		boolean bHideBarSamsung = false;

		String strHideApps = getEnableHideNavigationApps();
		int nHideBarEnabled = getNavigationBarHideBarEnabled();

		Context ctx = SystemManager.getInstance().getContext();

		// contains is a plain substring test, so this package also matches when its name sits
		// inside a longer listed name.
		if( (strHideApps != null) && (strHideApps.contains(ctx.getPackageName())))
			bHideBarLG = true;

		if(nHideBarEnabled == 1)
		{
			bHideBarSamsung = true;
		}

		if(bHideBarLG || bHideBarSamsung)		
			return true;

		return false;
	}

	/**
	 * Call Device Name
	 * @return Device Name
	 */
	public static String getDevicename(){
		// "unknown" stays only when a SecurityException occurs; a missing "device_name" setting
		// makes Settings.Global.getString return null.
		String deviceName = "unknown";

		try {
			deviceName = Settings.Global.getString(SystemManager.getInstance().getContext().getContentResolver(), "device_name");
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}

		return deviceName;
	}
	/**
	 * Call Screen Real Size
	 * @return Real Size
	 */
	public static int[] getScreenInfo()
	{
		// Index 0 holds the width and index 1 the height, both in pixels.
		int[] info = new int[2];//width,height
		final int width = 0;
		final int height = 1;

		Activity activity = (Activity)Talrifen.getInstance().getMainApplication().getMainActivity();
		if(activity == null)
		{
			// Without an activity the system resources' metrics are used; with one, getRealSize
			// gives the full display size, including the areas taken by system bars.
			DisplayMetrics  displayMetrics = Resources.getSystem().getDisplayMetrics();
			info[width] = displayMetrics.widthPixels;
			info[height] = displayMetrics.heightPixels;
			return info;
		}

		Point OutSize = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getRealSize(OutSize);
		info[width] = OutSize.x;
		info[height] = OutSize.y;
		Log.i(LOG_TAG,"getScreenInfo() width : "+info[width] + " height : "+info[height]);

		return info;
	}

	/**
	 * Call Screen Size DP
	 * @return Size
	 */
	public static int[] getScreenDP() {
		int[] info = new int[2];//width, height
		final int width = 0;
		final int height = 1;

		float width_dp = 0;
		float height_dp = 0;

		Context ctx = SystemManager.getInstance().getContext();
		DisplayMetrics   DisplayMetrics= ctx.getResources().getDisplayMetrics();

		// Converts pixels to dp by dividing by densityDpi/160, so 1080 px at 480 dpi gives 1080/3
		// = 360 dp. getScreenInfo is called once per axis, and the int casts below drop any
		// fraction.
		width_dp = getScreenInfo()[width]/(DisplayMetrics.densityDpi /160.0F); 
		height_dp = getScreenInfo()[height]/(DisplayMetrics.densityDpi / 160.0F); 
		Log.i(LOG_TAG,"getScreenDP() width_dp : "+width_dp + " height_dp : "+height_dp);
		info[width] = (int)width_dp;
		info[height] = (int)height_dp;

		return info;
	}

	/**
	 * Passes the absolute path of the SD card to the native side
	 */
	private static final int SDCARD_PATH_TYPE = 1;
	/**
	 * Returns nothing; the path reaches native code through Native.GetSDcardPath, either directly
	 * or later from onPermissionGranted. createInstance must have run first, since
	 * INSTANCE.getClass() is read below.
	 */
	public static void getsdCardPath() 
	{
		String state = Environment.getExternalStorageState();
		// For a removed, unmounted, unmountable, unknown, unformatted or badly removed medium,
		// native code first receives an empty path; the permission step below still runs
		// afterwards.
		if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED) || 
			state.equals(Environment.MEDIA_UNMOUNTABLE) || state.equals(Environment.MEDIA_UNKNOWN) ||
			state.equals(Environment.MEDIA_NOFS) || state.equals(Environment.MEDIA_BAD_REMOVAL)) 
		{
			String path = "";
			Native.GetSDcardPath(path);
		}		
		
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();	
		JSONObject paramObject=null;
		try {
			// onPermissionGranted reads this key and value back to choose the SD-card case.
			paramObject = new JSONObject();
			paramObject.put("SystemManager",SDCARD_PATH_TYPE);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		npm.execute(paramObject);
		npm.setClazz(INSTANCE.getClass());
		
		// When permissions are already held, the path is sent at once; otherwise
		// permissionrunUiThread starts the request.
		if(!npm.hasPermissions()) {	
			npm.permissionrunUiThread();		
		}else {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			Native.GetSDcardPath(path);
		}
	}

	/**
	 * Call User Application Directory path
	 * @return path
	 */
	public static String getUserAppPath()
	{
		return Talrifen.getInstance().getAppPath();
	}

	/**
	 * Call Accessibility TalkBack status 
	 * @return status
	 */
	public static boolean getAccessibilityStatus() {
		// The result is true only when accessibility is on and touch exploration is also enabled,
		// so a service running without explore-by-touch gives false.
		Context ctx = SystemManager.getInstance().getContext();
		AccessibilityManager am = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

		boolean isAccessibilityEnabled = false;
		boolean isExploreByTouchEnabled = false;

		isAccessibilityEnabled = am.isEnabled();
		isExploreByTouchEnabled = am.isTouchExplorationEnabled();

		if (isAccessibilityEnabled && isExploreByTouchEnabled) {
			return true;
		}

		return false;
	}

	public static boolean isSupportedAccessibilityApi() {
		boolean isSupport;

		int version = android.os.Build.VERSION.SDK_INT;
		// True on API level 16 (JELLY_BEAN) and above.
		if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			isSupport = true;
		}
		else {
			isSupport = false;
		}

		return isSupport;
	}	

	/**
	 * Call Default user name
	 * @return UserName
	 */
	public static String getUserName()
	{
		try {
			Context ctx = SystemManager.getInstance().getContext();
			AccountManager manager = AccountManager.get(ctx);
			// Only accounts of type "com.google" are read, and only the first one is used.
			Account[] accounts = manager.getAccountsByType("com.google");
			List<String> possibleEmails = new LinkedList<String>();

			for(Account account : accounts) {
				possibleEmails.add(account.name);
			}

			if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
				String email = possibleEmails.get(0);
				// The text before the first '@' is returned; a name with no '@', or with nothing
				// after it, splits into a single part and falls through to null.
				String[] parts = email.split("@");
				if(parts.length > 1)
					return parts[0];
			}	
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		// null when there is no such account, no usable name, or a SecurityException.
		return null;
	}	
}
