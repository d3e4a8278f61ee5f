/*
 * Reads and writes the push token and push server settings in the "talrifen" preferences, reached
 * through the global resource manager. Every method first checks that a resource manager exists
 * and otherwise returns false, null or -1. Host and port fall back to the push server config when
 * nothing was saved. Token, user id and session id fall back to null.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenResourceManager;

/**
 * Static helpers for device token and push server settings kept in the "talrifen" preferences,
 * separate from the manager's own file.
 */
public final class TalrifenNotificationUtils
{
	@SuppressWarnings("unused")
	private static String LOG_TAG
		= new String("NXNotificationUtils");

	private TalrifenNotificationUtils()
	{
	}

	// Save the device push token to preferences
	public static boolean saveDeviceToken(String token)
	{
		// Returns false only when no resource manager exists. Otherwise the token is committed and
		// true is returned.
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return false;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push.token", token);
		editor.commit();

		return true;
	}

	// Load preference values
	protected static String loadDeviceToken()
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return null;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		return preferences.getString("push.token", null);
	}

	// Save the push server properties to preferences
	public static boolean savePushProperties(String host, int port, String userId, String sessionId)
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return false;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);

		// All four values go through one editor and one commit, so they are stored together.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push.host", host);
		editor.putInt("push.port", port);
		editor.putString("push.userid", userId);
		editor.putString("push.sessionid", sessionId);
		editor.commit();

		return true;
	}

	// Load preference values
	protected static String loadPushHostProperty()
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return null;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		// A saved host wins, and with nothing saved the configured push server host is returned.
		return preferences.getString("push.host", rm.getConfig().getPushServerConfig().getHost());
	}

	// Load preference values
	protected static int loadPushPortProperty()
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		// -1 marks a missing resource manager, which is separate from any saved or configured
		// port.
		if(rm == null) return -1;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		return preferences.getInt("push.port", rm.getConfig().getPushServerConfig().getPort());
	}

	// Load preference values
	protected static String loadPushUserIdProperty()
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return null;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		// There is no config fallback here, so an unsaved user id or session id comes back as
		// null.
		return preferences.getString("push.userid", null);
	}

	// Load preference values
	protected static String loadPushSessionIdProperty()
	{
		TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
		if(rm == null) return null;

		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		return preferences.getString("push.sessionid", null);
	}
}
