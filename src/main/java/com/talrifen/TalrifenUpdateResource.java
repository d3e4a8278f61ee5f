/*
 * Describes one downloadable update resource, owned by either an update device or an update OS,
 * and renders it as an XML Resource element or as a debug dump. The newInstance factories build
 * the object and append it to its owner's resource list. setType and setFile derive boolean flags
 * as they store their values, so the flags reflect only what was set through them. getURL works
 * out the download address by trying the OS URL, then the item URL, then the resource manager's
 * contents URL, and appends the file name.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

public class TalrifenUpdateResource
{
	private String type;
	private String file;
	private String targetPath;
	private String version;

	private TalrifenUpdateDevice updateDevice;
	/**
	 * Refreshed from updateOS on each getUpdateItem call; getURL reads this field after making
	 * that call.
	 */
	private TalrifenUpdateItem updateItem;
	private TalrifenUpdateOS updateOS;
	
	/**
	 * Written to XML in every case, as either true or false.
	 */
	private boolean failpass = false;

	/**
	 * Set from the file extension in setFile, while the type flags below are set from setType;
	 * each is only ever switched on, never back off.
	 */
	private boolean archived = false;
	private boolean theme = false;
	private boolean engine = false;
	private boolean image = false;
	private boolean font = false;
	private boolean type_resource = false;
	
	

	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateDevice updateDevice)
	{
		this.updateDevice = updateDevice;
		// The item, the URL and the retry and timeout settings come from the device's Os.
		this.updateOS = updateDevice.getUpdateOS();

		setType(type);
		setFile(file);
	}
	
	/**
	 * Leaves updateDevice null, so getUpdateDevice returns null for a resource owned directly by
	 * an OS.
	 */
	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateOS updateOS)
	{
		this.updateOS = updateOS;

		setType(type);
		setFile(file);
	}
	
	/**
	 * The constructors are protected; this factory also appends the new resource to the device's
	 * list, once per call.
	 */
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateDevice updateDevice)
	{
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateDevice);
		updateDevice.getUpdateResources().add(updateResource);

		return updateResource;
	}
	
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateOS updateOS)
	{
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateOS);
		updateOS.getUpdateResources().add(updateResource);

		return updateResource;
	}
	
	
	
	public String getType()
	{
		return type;
	}

	/**
	 * Matches the type against the constants ignoring case. At most one flag is set per call, and
	 * an unmatched type sets none. A flag set by an earlier call stays true.
	 */
	public void setType(String type)
	{
		this.type = type;
		
		if ( this.type.compareToIgnoreCase(Constant.ENGINE) == 0 )
		{
			this.engine = true;
		}
		else if ( this.type.compareToIgnoreCase(Constant.THEME) == 0 )
		{
			this.theme = true;
		}
		else if ( this.type.compareToIgnoreCase(Constant.IMAGE) == 0 )
		{
		    this.image = true;
		}
		else if(this.type.compareToIgnoreCase(Constant.TYPE_RESOURCE) == 0)
		{
		    this.type_resource =true;
		}
	}

	public String getFile()
	{
		return file;
	}
	
	public void setFile(String file)
	{
		this.file = file;
		
		String ext = null;
		
		// idx > 0 skips names whose only dot is the first character, so ".zip" yields no
		// extension; "pkg.v2.apk" gives "apk" and marks the resource archived, while "data.tar.gz"
		// gives "gz" and does not.
		int idx=this.file.lastIndexOf(".");
		if ( idx > 0 )
		{
			 ext = this.file.substring(idx+1);
		}
			
		if ((ext != null ) && ( ext.equalsIgnoreCase("jar") || ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("xzip") || ext.equalsIgnoreCase("apk") ) )
		{
			archived = true;
		}
	}

	public String getTargetPath()
	{
		return targetPath;
	}

	public void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public boolean isFailpass()
	{
		return failpass;
	}

	public void setFailpass(boolean failpass)
	{
		this.failpass = failpass;
	}
	
	public TalrifenUpdateDevice getUpdateDevice()
	{
		return updateDevice;
	}

	/**
	 * Re-reads the item from updateOS on every call and stores it in updateItem, which getURL then
	 * relies on; returns null when the OS has no item.
	 */
	public TalrifenUpdateItem getUpdateItem()
	{
		updateItem = updateOS.getUpdateItem();
		if(updateItem == null)
		{
			return null;
		}	

		return updateItem;
	}
	
	public TalrifenUpdateOS getUpdateOS()
	{
		return updateOS;
	}
	
	
	public String getURL()
	{
		TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
		// This call also fills updateItem, which is used as the fallback below.
		TalrifenTypeDefinition typeDefinition = getUpdateItem().getTypeDefinition();

		if ( typeDefinition == null )
		{
			return null;
		}
		
		String contentsUrl = resourceManager.getContentsURL();
		String returnUrl = new String();

		// OS url first, then item url, then contents url
		returnUrl = updateOS.getURL();
		if ( returnUrl == null || returnUrl.length() <= 0)
		{
			returnUrl = updateItem.getURL();
		}
		
		if ( returnUrl == null || returnUrl.length() <= 0)
		{
			returnUrl = contentsUrl;
		}
		
		if ( this.file != null )
		{
			returnUrl = TalrifenUtils.completePath(returnUrl, this.file);
		}
		
		// A result starting with '.' is treated as relative and prefixed with the contents URL.
		// For example, "./pkg/a.zip" becomes contentsUrl + "/./pkg/a.zip" when contentsUrl has no
		// trailing slash. A result equal to contentsUrl is left as it is.
		if ( !returnUrl.equals(contentsUrl) && returnUrl.charAt(0) == '.' )
		{
	        returnUrl = TalrifenUtils.completePath(contentsUrl, returnUrl);
		}
		
		return returnUrl;
	}
	
	public boolean isArchived()
	{
		return archived;
	}

	public boolean isTheme()
	{
		return theme;
	}
	
	public boolean isEngine()
	{
		return engine;
	}
	

	public boolean isImage()
	{
        return image;
    }
	
	public boolean isFont()
	{
		return font;
	}

	public boolean isTypeResource()
    {
        return type_resource;
    }

    public String getFilename()
    {
        // Cuts at the first dot, so "app.v2.apk" gives "app".
        return file.substring(0, file.indexOf("."));
    }
    
	/**
	 * Emits one self-closing Resource element indented by five tabs. file, targetpath and version
	 * are written only when non-null; type and failpass are always written.
	 */
	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;

		value = getType();
		writer.write("\t\t\t\t\t<Resource type=\"" + value + "\"");
		
		value = getFile();
		if(value != null)
		{
			writer.write(" file=\"" + value + "\"");
		}
		
		value = getTargetPath();
		if(value != null)
		{
			writer.write(" targetpath=\"" + value + "\"");
		}
		
		value = getVersion();
		if(value != null)
		{
			writer.write(" version=\"" + value + "\"");
		}
		
		if(isFailpass())
		{
			writer.write(" failpass=\"true\"");
		}
		else
		{
			writer.write(" failpass=\"false\"");
		}
			
	
		writer.write("/>\n");
	}
	
	/**
	 * Dumps the fields one per line after the prefix; the last line resolves the URL through
	 * getURL, so it depends on the OS and its item.
	 */
	protected void print(String prefix, PrintStream out)
	{
		String value;

		out.println(prefix + "--- TalrifenUpdateResource");
		out.println(prefix + "type = \"" + getType() + "\"");
		out.println(prefix + "filename = \"" + getFile() + "\"");
		out.println(prefix + "failpass = " + isFailpass());
		out.println(prefix + "archived = " + isArchived());
		out.println(prefix + "theme = " + isTheme());
		out.println(prefix + "engine = " + isEngine());
		out.println(prefix + "image = " + isImage());


		value = getTargetPath();
		if(value != null)
		{
			out.println(prefix + "targetPath = \"" + value + "\"");
		}
		
		value = getVersion();
		if(value != null)
		{
			out.println(prefix + "version = \"" + value + "\"");
		}
		
		out.println(prefix + "URL = \"" + getURL() + "\"");
	}
}
