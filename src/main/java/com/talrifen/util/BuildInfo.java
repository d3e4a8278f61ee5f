package com.talrifen.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Build facts of the installed application package.
 */
public class BuildInfo
{
	/**
	 * The versionName of this package, or "" when it has none or the package cannot be read.
	 */
	public static String getPackageVersionName(Context context)
	{
		String versionName = null;
		try
		{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return (versionName != null) ? versionName : "";
	}
}
