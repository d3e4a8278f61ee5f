package com.talrifen.plugin;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.ImageDescription;

/**
 * A native-hosted plugin view. The handle and parent handle are set together, and the visibility,
 * enable, position, property and method calls may be marshalled onto the UI thread by
 * TalrifenPluginUtils.
 */
public interface TalrifenPluginView extends TalrifenIPlugin {
	
	public void init();
	public void release();
	
	public void setPluginName(String pluginName);
	public void setObjectId(String pluginId);
	public void setApplication(TalrifenApplication application);
	public void setHandle(long handle, long parentHandle);
	
	public long getHandle();
	public long getParentHandle();
	
	public void hide() throws TalrifenPluginException;
	public void show() throws TalrifenPluginException;
	public boolean isVisible() throws TalrifenPluginException;
	public void setVisible(boolean visible) throws TalrifenPluginException;
	public void setEnable(boolean enable) throws TalrifenPluginException;
	public void updatePosition() throws TalrifenPluginException;
	
	public String getProperty(String name) throws TalrifenPluginException;
	/**
	 * TalrifenPluginUtils passes the property name as argu and a JSON string as argv.
	 */
	public void setProperty(String argu, String argv) throws TalrifenPluginException;
	
	public String callMethod(String name, String param) throws TalrifenPluginException;
	
	/**
	 * These bracket drawing for getBitmap. TalrifenPluginUtils only forwards them and does not
	 * enforce any pairing.
	 */
	public void beginBitmapDrawing() throws TalrifenPluginException;
	public void endBitmapDrawing() throws TalrifenPluginException;
	public ImageDescription getBitmap() throws TalrifenPluginException;
}
