/*
 * Models one device entry under an OS entry of the update definition, holding its own URL and
 * engine settings plus a list of resources. newInstance builds the device and files it in its OS's
 * device map by type. writeTo emits it as a Device XML element with the resources nested inside,
 * and print dumps the same data as indented text.
 */
package com.talrifen;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class TalrifenUpdateDevice extends TalrifenUpdate
{

	private List<TalrifenUpdateResource>	updateResources;		// 리소스들

	private String						type;

	private TalrifenUpdateOS				updateOS;

	protected TalrifenUpdateDevice(String type, TalrifenUpdateOS updateOS)
	{
		this.updateOS = updateOS;
		this.type = type;
		this.updateResources = new ArrayList<TalrifenUpdateResource>();
	}

	public static TalrifenUpdateDevice newInstance(String type, TalrifenUpdateOS updateOS)
	{
		TalrifenUpdateDevice updateDevice = new TalrifenUpdateDevice(type, updateOS);
		// Registers itself in the Os device map keyed by type. A second device with the same type
		// replaces the first. This throws NullPointerException unless the Os device map was set
		// beforehand, because TalrifenUpdateOS never creates it.
		updateOS.getUpdateDevices().put(updateDevice.getType(), updateDevice);

		return updateDevice;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Changing the type afterwards does not rekey the entry already placed in the OS device map.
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

	public TalrifenUpdateOS getUpdateOS()
	{
		return updateOS;
	}

	/**
	 * Values are concatenated as stored, with no encoding. Each optional attribute is left out
	 * when null, but type is always written, and a null type appears as the text null.
	 */
	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		value = getType();
		writer.write("\t\t\t\t<Device type=\"" + value + "\"");
		value = getURL(); // 부모 url에서 참조
		if (value != null)
			writer.write(" url=\"" + value + "\"");
		value = getEngineURL();
		if (value != null)
			writer.write(" engineurl=\"" + value + "\"");
		value = getEngineSetupKey();
		if (value != null)
			writer.write(" enginesetupkey=\"" + value + "\"");
		value = getEngineVersion();
		if (value != null)
			writer.write(" engineversion=\"" + value + "\"");
		writer.write(">\n");

		for (int i = 0; i < updateResources.size(); i++)
		{
			updateResources.get(i).writeTo(writer);
		}

		// No newline follows the closing tag, so whatever the caller writes next lands on the same
		// line.
		writer.write("\t\t\t\t</Device>");
	}

	/**
	 * Each nested resource is printed with the prefix extended by three spaces, so depth shows as
	 * indentation.
	 */
	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix + "--- TalrifenUpdateDevice");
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
		for (int i = 0; i < updateResources.size(); i++)
		{
			updateResources.get(i).print(prefix + "   ", out);
		}
	}
}
