/*
 * Root of an update definition for a type definition. It holds item-level URL, engine, timeout,
 * retry, auto-update and update-type settings, plus a map of OS entries keyed by OS type.
 * newInstance attaches the item to its type definition, and TalrifenUpdateOS.newInstance fills the
 * OS map. lookup gathers archived resources from the OS entry keyed by Constant.COMMON and can
 * filter them by resource type without regard to case. writeTo emits an Item XML element with
 * encoded attributes and nested Os elements, and print writes the same settings as indented text.
 */
package com.talrifen;

import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenData;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TalrifenUpdateItem extends TalrifenUpdate
{

	private String						systemType;
	/**
	 * These fields shadow the ones in TalrifenUpdate, so the base getTimeout and getRetry are not
	 * used here.
	 */
	private int							timeout			= 30;
	private int							retry			= 3;
	private String						autoupdate		= "auto";
	private String						updatetype		= "update";

	/**
	 * A HashMap, so writeTo and print visit the OS entries in no fixed order.
	 */
	private Map<String, TalrifenUpdateOS>	updateOSs;									// Windows,
																					// Android,
																					// IOS...

	private TalrifenTypeDefinition		typeDefinition;								// 부모

	protected TalrifenUpdateItem(TalrifenTypeDefinition typeDefinition)
	{
		this.typeDefinition = typeDefinition;
		updateOSs = new HashMap<String, TalrifenUpdateOS>();
		// The system type starts as Android whatever the type definition is.
		this.systemType = "Android";
	}

	public static TalrifenUpdateItem newInstance(TalrifenTypeDefinition typeDefinition)
	{
		TalrifenUpdateItem updateItem = new TalrifenUpdateItem(typeDefinition);
		typeDefinition.setUpdateItem(updateItem);

		return updateItem;
	}

	public String getUpdatetype()
	{
		return updatetype;
	}

	public void setUpdatetype(String updatetype)
	{
		this.updatetype = updatetype;
	}

	public String getSystemType()
	{
		return systemType;
	}

	public void setSystemType(String systemType)
	{
		this.systemType = systemType;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getRetry()
	{
		return retry;
	}

	public void setRetry(int retry)
	{
		this.retry = retry;
	}

	public String getAutoupdate()
	{
		return autoupdate;
	}

	public void setAutoupdate(String autoupdate)
	{
		this.autoupdate = autoupdate;
	}

	public TalrifenTypeDefinition getTypeDefinition()
	{
		return typeDefinition;
	}

	public Map<String, TalrifenUpdateOS> getUpdateOSs()
	{
		return updateOSs;
	}

	/**
	 * Replacing the map drops every OS entry that TalrifenUpdateOS.newInstance had registered in
	 * the old one.
	 */
	public void setUpdateOSs(Map<String, TalrifenUpdateOS> updateOSs)
	{
		this.updateOSs = updateOSs;
	}

	/**
	 * Starts from a fresh list, so the result holds only what this lookup found.
	 */
	public List<TalrifenUpdateResource> lookup(String targetSystemType, String targetDeviceType)
	{
		return lookup(targetSystemType, targetDeviceType, new ArrayList<TalrifenUpdateResource>());
	}

	/**
	 * Only the Constant.COMMON OS entry is consulted; targetSystemType is not read, and the device
	 * type is passed on. The given list is appended to and returned, so callers can accumulate
	 * results in it, and it comes back unchanged when there is no common entry.
	 */
	public List<TalrifenUpdateResource> lookup(String targetSystemType, String targetDeviceType, List<TalrifenUpdateResource> updateResources)
	{
		if (updateOSs.containsKey(Constant.COMMON))
		{
			updateOSs.get(Constant.COMMON).lookup(targetDeviceType, updateResources);
		}
		return updateResources;
	}

	/**
	 * Keeps resources whose type equals targetResourceType under compareToIgnoreCase, so a
	 * resource typed JS matches js. Both targetResourceType and each resource type must be
	 * non-null for this comparison.
	 */
	public List<TalrifenUpdateResource> lookup(String targetSystemType, String targetDeviceType, String targetResourceType)
	{
		List<TalrifenUpdateResource> updateResources = lookup(targetSystemType, targetDeviceType, new ArrayList<TalrifenUpdateResource>());
		ArrayList<TalrifenUpdateResource> targetUpdateResources = new ArrayList<TalrifenUpdateResource>();
		for (int i = 0; i < updateResources.size(); i++)
		{
			TalrifenUpdateResource updateResource = updateResources.get(i);
			if (targetResourceType.compareToIgnoreCase(updateResource.getType()) == 0)
			{
				targetUpdateResources.add(updateResource);
			}
		}
		return targetUpdateResources;
	}

	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		value = getSystemType();
		// Text attributes go through TalrifenData.encodeString and are skipped when null, while
		// timeout and retry are always written as plain numbers. autoupdate and updatetype start
		// non-null, so they appear unless set to null.
		writer.write("\t\t<Item systemtype=\"" + TalrifenData.encodeString(value) + "\"");
		value = getURL();
		if (value != null)
			writer.write(" url=\"" + TalrifenData.encodeString(value) + "\"");
		value = getEngineURL();
		if (value != null)
			writer.write(" engineurl=\"" + TalrifenData.encodeString(value) + "\"");
		value = getEngineSetupKey();
		if (value != null)
			writer.write(" enginesetupkey=\"" + TalrifenData.encodeString(value) + "\"");
		value = getEngineVersion();
		if (value != null)
			writer.write(" engineversion=\"" + TalrifenData.encodeString(value) + "\"");
		writer.write(" timeout=\"" + getTimeout() + "\"");
		writer.write(" retry=\"" + getRetry() + "\"");
		value = getAutoupdate();
		if (value != null)
			writer.write(" autoupdate=\"" + TalrifenData.encodeString(value) + "\"");
		value = getUpdatetype();
		if (value != null)
			writer.write(" updatetype=\"" + TalrifenData.encodeString(value) + "\"");
		writer.write(">\n");
		// Each OS entry writes its own element, nested inside this Item element.
		Iterator<String> i = updateOSs.keySet().iterator();
		while (i.hasNext())
		{
			updateOSs.get(i.next()).writeTo(writer);
		}
		writer.write("\t\t</Item>\n");
	}

	/**
	 * The system type is left out of this dump.
	 */
	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix + "--- TalrifenUpdateItem");
		String value = getURL();
		if (value != null)
			out.println(prefix + "url = \"" + value + "\"");
		value = getEngineURL();
		if (value != null)
			out.println(prefix + "engineUrl = \"" + value + "\"");
		out.println(prefix + "timeout = \"" + getTimeout() + "\"");
		out.println(prefix + "retry = \"" + getRetry() + "\"");
		value = getAutoupdate();
		if (value != null)
			out.println(prefix + "autoupdate = \"" + value + "\"");
		value = getEngineSetupKey();
		if (value != null)
			out.println(prefix + "engineSetupKey = \"" + value + "\"");
		value = getEngineVersion();
		if (value != null)
			out.println(prefix + "engineVersion = \"" + value + "\"");
		value = getUpdatetype();
		if (value != null)
			out.println(prefix + "updatetype = \"" + value + "\"");
		Iterator<String> i = updateOSs.keySet().iterator();
		while (i.hasNext())
		{
			updateOSs.get(i.next()).print(prefix + "   ", out);
		}
	}
}
