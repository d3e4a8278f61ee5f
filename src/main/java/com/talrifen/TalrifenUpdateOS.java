/*
 * Models one OS entry under an update item, with its own URL, engine, timeout and retry settings,
 * a list of resources and a map of devices. newInstance creates the entry and registers it in the
 * item's OS map under its type, replacing any entry of the same type. lookup contributes archived
 * resources only when this entry's type equals Constant.COMMON. writeTo writes an Os XML element
 * with its resources nested inside, and print lists the same values as indented text.
 */
package com.talrifen;

import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenData;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalrifenUpdateOS extends TalrifenUpdate
{

	private List<TalrifenUpdateResource>		updateResources;		// 리소스들
	
	/**
	 * Stays null until setUpdateDevices supplies a map.
	 */
	private Map<String, TalrifenUpdateDevice>	updateDevices;

	private String							type;

	private TalrifenUpdateItem				updateItem;

	protected TalrifenUpdateOS(String type, TalrifenUpdateItem updateItem)
	{
		this.updateItem = updateItem;
		this.type = type;
		this.updateResources = new ArrayList<TalrifenUpdateResource>();
	}

	public static TalrifenUpdateOS newInstance(String type, TalrifenUpdateItem updateItem)
	{
		TalrifenUpdateOS updateOS = new TalrifenUpdateOS(type, updateItem);
		updateItem.getUpdateOSs().put(updateOS.getType(), updateOS);

		return updateOS;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Renaming does not move the entry to a new key in the item's OS map.
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	public List<TalrifenUpdateResource> getUpdateResources()
	{
		return updateResources;
	}

	public void setUpdateResources(List<TalrifenUpdateResource> updateResources)
	{
		this.updateResources = updateResources;
	}

	public Map<String, TalrifenUpdateDevice> getUpdateDevices()
	{
		return updateDevices;
	}

	public void setUpdateDevices(Map<String, TalrifenUpdateDevice> updateDevices)
	{
		this.updateDevices = updateDevices;
	}

	public TalrifenUpdateItem getUpdateItem()
	{
		return updateItem;
	}

	/**
	 * targetDeviceType is not read. For a common entry, every resource is copied into a scratch
	 * list, and then the archived ones are appended to the caller's list, which is returned; any
	 * other type adds nothing.
	 */
	public List<TalrifenUpdateResource> lookup(String targetDeviceType, List<TalrifenUpdateResource> updateResources)
	{
		ArrayList<TalrifenUpdateResource> talrifenUpdateResourceList = new ArrayList<TalrifenUpdateResource>();
		// The type must be non-null here, because equals is called on it.
		if (this.getType().equals(Constant.COMMON))
			talrifenUpdateResourceList.addAll(this.getUpdateResources());
		// 아카이브된 리소스만 결과에 추가
		for (int i = 0; i < talrifenUpdateResourceList.size(); i++)
		{
			TalrifenUpdateResource updateResource = talrifenUpdateResourceList.get(i);

			if (updateResource.isArchived())
			{
				updateResources.add(updateResource);
			}
		}
		return updateResources;
	}

	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		value = getType();
		// type is written as stored, url and engineurl pass through TalrifenData.encodeString, and
		// enginesetupkey and engineversion are written as stored.
		writer.write("\t\t\t<Os type=\"" + value + "\"");
		value = getURL();
		if (value != null)
			writer.write(" url=\"" + TalrifenData.encodeString(value) + "\"");
		value = getEngineURL();
		if (value != null)
			writer.write(" engineurl=\"" + TalrifenData.encodeString(value) + "\"");
		value = getEngineSetupKey();
		if (value != null)
			writer.write(" enginesetupkey=\"" + value + "\"");
		value = getEngineVersion();
		if (value != null)
			writer.write(" engineversion=\"" + value + "\"");
		// These are the inherited getters, because this class declares no timeout or retry of its
		// own.
		writer.write(" timeout=\"" + getTimeout() + "\"");
		writer.write(" retry=\"" + getRetry() + "\"");
		writer.write(">\n");
		
		// Each resource writes its own element between the Os tags.
		for (int i = 0; i < updateResources.size(); i++)
		{
			updateResources.get(i).writeTo(writer);
		}
		
		writer.write("\t\t\t</Os>\n");
	}

	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix + "--- TalrifenUpdateOS");
		out.println(prefix + "type = \"" + getType() + "\"");
		String value = getURL();
		if (value != null)
			out.println(prefix + "url = \"" + value + "\"");
		value = getEngineURL();
		if (value != null)
			out.println(prefix + "engineUrl = \"" + value + "\"");
		value = getEngineSetupKey();
		if (value != null)
			out.println(prefix + "engineSetupKey = \"" + value + "\"");
		value = getEngineVersion();
		if (value != null)
			out.println(prefix + "engineVersion = \"" + value + "\"");
		out.println(prefix + "timeout = \"" + getTimeout() + "\"");
		out.println(prefix + "retry = \"" + getRetry() + "\"");
		// Nested resources are printed three spaces deeper than this entry.
		for (int i = 0; i < updateResources.size(); i++)
		{
			updateResources.get(i).print(prefix + "   ", out);
		}
	}
}
