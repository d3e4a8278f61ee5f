/*
 * Stores app launch and update flags in a private SharedPreferences file, reading and writing each
 * key straight through to it. The preferences and editor are static, so each new instance rebinds
 * them and all instances share the same backing file. isFirstExe(true) pairs with setFirstExe,
 * which saves the flag together with the current version name.
 */
package com.talrifen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrifen.TalrifenUpdateManager;

public class FirstExecution {
	/**
	 * Shared across instances; the constructor overwrites both fields each time one is built.
	 */
	static SharedPreferences pref = null;
	static SharedPreferences.Editor edit = null;
	private static final String NAME = "com.talrifen.exe";
	private static final String KEY = "com.talrifen.exe"+".key";
	private static final String VERSION = "com.talrifen.exe"+".version";
	private static final String ENABLE_KEY = "enableautoUpdate"+".key";
	private static final String UPDATE_KEY = "updateType"+".key"; 
	private static final String UPDATE_ENGINE_KEY = "updateRuntimeEngine"+".key";		// deprecated
	private static final String UPDATED_ENGINE_KEY = "updatedRuntimeEngine"+".key";		// deprecated
	private static final String PERM_KEY = "updateRuntimePerm"+".key";	
	private static final String PERMR_KEY = "retryRuntimePerm"+".key";	
	
	private Context context = null;
	
	public FirstExecution(Context context){
		this.context = context;
		pref = this.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		edit = pref.edit();
	}
	
	public boolean isFirstExe() {
		return isFirstExe(false);
	}

	public boolean isFirstExe(boolean checkVersion)
	{
		// An absent key reads as true, so a fresh install counts as a first run.
		boolean __return = pref.getBoolean(KEY, true);
		if (checkVersion == false) {
			return __return;
		}

		// Version check runs only when the flag is false. Stored version 1.2 with current 1.3
		// returns true, matching is case-insensitive, and a missing stored version also returns
		// true.
		if (!__return) {
			// 저장된 버전과 현재 어플리케이션 버전 비교
			String checkversion = pref.getString(VERSION, null);
			String currentversion = BuildInfo.getPackageVersionName(context);

			if (checkversion == null) {
				__return = true;
			} else if (currentversion.equalsIgnoreCase(checkversion) == false) {
				__return = true;
			}
		}

		return __return;
	}
	/**
	 * Saving the version here is what lets isFirstExe(true) return false again until the app
	 * version changes; commit writes synchronously.
	 */
	public void setFirstExe(boolean b)
	{
		edit.putBoolean(KEY,b);		
		edit.putString(VERSION, BuildInfo.getPackageVersionName(context));
		edit.commit();
	}

	public boolean isRuntimePermKey()
	{
		return pref.getBoolean(PERM_KEY, false);
	}
	public void setRuntimePermKey(boolean b)
	{
		edit.putBoolean(PERM_KEY,b);
		edit.commit();
	}

	public boolean isRuntimePermRetryKey()
	{
		return pref.getBoolean(PERMR_KEY, false);
	}
	public void setRuntimePermRetryKey(boolean b)
	{
		edit.putBoolean(PERMR_KEY,b);
		edit.commit();
	}

	public void storeUpdateType(TalrifenUpdateManager talrifenUpdateManager)
	{
		edit.putString(UPDATE_KEY, talrifenUpdateManager.getUpdateType());
		edit.commit();
	}

	public void restoreUpdateType(TalrifenUpdateManager talrifenUpdateManager)
	{
		// Falls back to "update" when no type was ever stored.
		String updateType = pref.getString(UPDATE_KEY, "update");
		talrifenUpdateManager.setUpdateType(updateType);
	}
	


	@Deprecated
	public void setFirstExe_updateEngine(boolean b)
	{		
		edit.putBoolean(UPDATE_ENGINE_KEY,b);
		edit.commit();
	}

	@Deprecated
	public boolean getFirstExe_updateEngine()
	{
		return pref.getBoolean(UPDATE_ENGINE_KEY, false);
	}
	@Deprecated
	public void setFirstExe_updatedEngine(boolean b)
	{		
		edit.putBoolean(UPDATED_ENGINE_KEY,b);
		edit.commit();
	}
	@Deprecated
	public boolean isFirstExe_updatedEngine()
	{
		return pref.getBoolean(UPDATED_ENGINE_KEY, false);
	}
	
	public void enableAutoUpdate()
	{
		edit.putBoolean(ENABLE_KEY,true);
		edit.commit();
	}
	public void disableAutoUpdate()
	{
		edit.putBoolean(ENABLE_KEY,false);
		edit.commit();
	}		
	public boolean isAutoUpdate()
	{
		// Auto-update is off unless enableAutoUpdate has been called.
		return pref.getBoolean(ENABLE_KEY, false);
	}
	/**
	 * Clears every key in this preferences file, so afterwards isFirstExe returns true and
	 * auto-update reads as off.
	 */
	public void reset()
	{
		edit.clear();
		edit.commit();
	}
	
}
