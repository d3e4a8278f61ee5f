/*
 * Maps fixed numeric ids to named Android resources of a caller-given type, and looks up string
 * resources by name, through an application context held in a process-wide singleton.
 * createInstance must run first: getInstance returns null until then, and later createInstance
 * calls return the first instance whatever context they pass. Each lookup resolves a name with
 * Resources.getIdentifier in the app's own package.
 */
package com.talrifen.util;

import android.content.Context;
import android.util.Log;

public class ResourceUtils
{
	private static final String LOG_TAG = new String("ResourceUtils");
	
	private Context context;
	private static ResourceUtils INSTANCE = null;
	
	public ResourceUtils(Context context)
	{
		this.context = context;
	}
	
	public synchronized static ResourceUtils createInstance(Context context)
	{
		if (INSTANCE == null)
		{
			// Keeping the application context rather than the caller's lets the singleton outlive
			// any Activity passed in.
			INSTANCE = new ResourceUtils(context.getApplicationContext());
		}
		return INSTANCE;
	}
	
	public synchronized static ResourceUtils getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Gets resource id.
	 * 
	 * @param id
	 *            talrifen resource id number
	 * @param defType
	 *            resource type
	 * @return resource id, or 0 when the id is unknown
	 */
	public int getResourceID(int id, String defType)
	{
		// getIdentifier also returns 0 for an unknown name, so a missing resource and an unmapped
		// id both yield 0. Only the unmapped id is logged.
		int nId = 0;
		// Ids fall in the groups 0 to 6, 106 to 112, 203, 204, 208, 209 and 301. For example, id 3
		// with defType "string" looks up the string named LoadingPleaseWait, while id 7 or 205
		// reaches the default branch and returns 0.
		switch (id)
		{
		// talrifen activity list
			case 0 :
				nId = context.getResources().getIdentifier("talrifen_app", defType, context.getPackageName());
				break;
			case 1 :
				nId = context.getResources().getIdentifier(
					"native_activity",
					defType,
					context.getPackageName());
				break;
			case 2 :
				nId = context.getResources()
					.getIdentifier("talrifen_main", defType, context.getPackageName());
				break;
			case 3 :
				nId = context.getResources().getIdentifier(
					"LoadingPleaseWait",
					defType,
					context.getPackageName());
				break;
			case 4 :
				nId = context.getResources().getIdentifier(
					"talrifen_layout",
					defType,
					context.getPackageName());
				break;
			case 5 :
				nId = context.getResources().getIdentifier(
					"splashimage_phone_portrait",
					defType,
					context.getPackageName());
				break;
			case 6 :
				nId = context.getResources().getIdentifier(
					"splashimage_phone_landscape",
					defType,
					context.getPackageName());
				break;
			case 106 :
				nId = context.getResources().getIdentifier(
					"start_initialize",
					defType,
					context.getPackageName());
				break;
			case 107 :
				nId = context.getResources().getIdentifier(
					"check_license",
					defType,
					context.getPackageName());
				break;
			case 108 :
				nId = context.getResources().getIdentifier(
					"load_frameworkmodule",
					defType,
					context.getPackageName());
				break;
			case 109 :
				nId = context.getResources().getIdentifier(
					"load_extendmodule",
					defType,
					context.getPackageName());
				break;
			case 110 :
				nId = context.getResources().getIdentifier(
					"execute_frameworkscript",
					defType,
					context.getPackageName());
				break;
			case 111 :
				nId = context.getResources().getIdentifier(
					"load_application",
					defType,
					context.getPackageName());
				break;
			case 112 :
				nId = context.getResources().getIdentifier(
					"load_failapplication",
					defType,
					context.getPackageName());
				break;
			case 203 :
				nId = context.getResources().getIdentifier(
					"Init_talrifen_engine",
					defType,
					context.getPackageName());
				break;
			case 204 :
				nId = context.getResources().getIdentifier(
					"loading_application",
					defType,
					context.getPackageName());
				break;
			case 208 :
				nId = context.getResources().getIdentifier(
					"preparing_framework",
					defType,
					context.getPackageName());
				break;
			case 209 :
				nId = context.getResources().getIdentifier(
					"executing_framework",
					defType,
					context.getPackageName());
				break;
			case 301 :
				nId = context.getResources().getIdentifier(
					"load_bootstrap",
					defType,
					context.getPackageName());
				break;
			default :
				Log.e(LOG_TAG, "getResourceID: resource not found. (type:"
					+ defType
					+ ", id:"
					+ id
					+ ")");
		}
		return nId;
	}
	
	/**
	 * Gets the string from resource name.
	 * 
	 * @param resourceName
	 *            resource name
	 * @return string value
	 */
	public String getStringFromResourceName(String resourceName)
	{
		// An unknown name gives id 0, and getString(0) throws Resources.NotFoundException, which
		// this overload lets propagate.
		int id = context.getResources().getIdentifier(
			resourceName,
			"string",
			context.getPackageName());
		return context.getString(id);
	}
	
	/**
	 * Returns defVal whenever the lookup throws, after logging the name. For example, a name with
	 * no string resource returns defVal unchanged.
	 */
	public String getStringFromResourceName(String resourceName, String defVal)
	{
		String retStr = defVal;
		
		try
		{
			retStr = getStringFromResourceName(resourceName);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "resource not found (" + resourceName + ")", e);
		}
		return retStr;
	}
}
