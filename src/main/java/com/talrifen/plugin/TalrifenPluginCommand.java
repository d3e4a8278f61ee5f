package com.talrifen.plugin;

import org.json.JSONObject;

/**
 * 
 * This class is container of PO, method, parameters passed from TalrifenPluginManager.
 * It is created by TalrifenPluginManager, and execute() runs the PO's method with the parameters.
 * 
 *
 */
public class TalrifenPluginCommand{
	private JSONObject parameters;
	private String method;
	private TalrifenPlugin plugin;
	
	/**
	 * Default Constructor
	 * 
	 * @param plugin target PO
	 * @param method method name
	 * @param parameters arguments
	 */
	public TalrifenPluginCommand(TalrifenPlugin plugin, String method, JSONObject parameters){
		this.plugin = plugin;
		this.method = method;
		this.parameters = parameters;
	}
	
	/**
	 * After release, method and parameters are null, but plugin is still kept, so calling execute
	 * would pass nulls to it.
	 */
	public void release(){
		method = "";
		method = null;
		parameters = null;
	}
	
	/**
	 * Returns target PO governed by TalrifenPluginManager
	 * 
	 * @return the PO managed by TalrifenPluginManager
	 */
	public TalrifenPlugin getPlugin() {
		return plugin;
	}

	/**
	 * Set PO object
	 * 
	 * @param plugin the PO instance
	 */
	public void setPlugin(TalrifenPlugin plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Returns PO's method
	 * 
	 * @return PO's method
	 */
	public String getMethod() {
		return method;
	}
	
	/**
	 * Set method
	 * 
	 * @param method the PO's method
	 */
	public void setMethod(String method) {
		this.method = method;
	}
	
	/**
	 * Get parameters of PO's method
	 * 
	 * @return the PO's method parameter
	 */
	public JSONObject getParameters() {
		return parameters;
	}
	
	/**
	 * Set parameter
	 * 
	 * @param parameters the PO's method parameter
	 */
	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Execute PO command
	 * 
	 */
	protected void execute(){
		// This fails with NullPointerException if plugin is null.
		this.plugin.execute( method, parameters );
	}
}
