/*
 * Provides three script methods: a one-off HTTP reachability check of a URL, and starting or
 * stopping a periodic report of the connection type. Requests pass through the permission manager
 * and reach executeNetwork directly or through onPermissionGranted. isReachable stores a
 * ConnectivityManager in sockMan and runs a Callrun thread that sends a GET and reports
 * _onrecvsuccess or _onrecverror. watchStart schedules NetworkChecking on a Timer, which watchStop
 * and release cancel. Success payloads carry a timestamp and availabletype (0 none, 1 mobile, 2
 * Wi-Fi).
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheck extends TalrifenPlugin {

    /**
     * The single watch timer; it is null whenever no watch is running.
     */
    private Timer timer = null;
    private static final String LOG_TAG = "NetworkCheck";
    /**
     * Set by isReachable before its thread starts, and read from that thread by isWifiActive.
     */
    private ConnectivityManager sockMan;
 
    public NetworkCheck(String objectId) {
        super(objectId);
    }

    @Override
    public void init(JSONObject paramObject) {
    }
    
    @Override
    public void release(JSONObject paramObject) {
    	// Stops any periodic watch so the timer thread does not outlive the plugin.
    	watchStop();
    }

    @Override
    public void execute(String method, JSONObject paramObject) {
    	TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
    	npm.setClazz(this.getClass());
    	if(!npm.hasPermissions()) {
    		npm.permissionrunUiThread();
		} else {
			executeNetwork(paramObject);
		}
    }
    
    /**
     * Unknown method names do nothing. If params can't be read, isReachable gets an empty URL and
     * watchStart gets an empty string.
     */
    private void executeNetwork(JSONObject paramObject) {
    	try {
            String method = paramObject.getString("method");
           
            if(method.equals("isReachable")) {
            	String uri = "";
            	try
                {
                    JSONObject params = paramObject.getJSONObject("params");
                    uri = params.getString("url");
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            	isReachable(uri);
            }else if(method.equals("watchStart")) {
            	String time = "";
            	try
                {
                    JSONObject params = paramObject.getJSONObject("params");
                    time = params.getString("target");
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            	watchStart(time);
            }else if(method.equals("watchStop")) {
            	watchStop();
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPermissionGranted(JSONObject paramObject) {
    	executeNetwork(paramObject);
    }
    
    private void isReachable(String uri) {
    	Log.w(LOG_TAG, "uri:"+uri);
    	sockMan = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	// The blocking HTTP call runs on its own thread: on the UI thread Android throws
    	// NetworkOnMainThreadException.
    	new Callrun(uri).start();
    }
    
    private class Callrun extends Thread {
        private String uri = "";
        
        public Callrun(String uri) {
            this.uri = uri;
        }
        
        @Override
        public void run() {
        	JSONObject paramObj = new JSONObject();
        	String uri_temp = "";
        	
        	if(!uri.startsWith("http://") && !uri.startsWith("https://")) {
        		uri_temp = "http://" + uri;
        	}else {
        		uri_temp = uri;
        	}
        	HttpURLConnection conn = null;
        	try {
        		URL fileUrl = new URL(uri_temp);
        		
        		conn = (HttpURLConnection)fileUrl.openConnection();
        		conn = (HttpURLConnection)fileUrl.openConnection();
			    conn.setRequestMethod("GET");
			    conn.setConnectTimeout(5000);
			    // Waits at most 5 s to connect and 8 s to read. A timeout is thrown as an
			    // IOException and is reported as 6001.
			    conn.setReadTimeout(8000);
			    conn.connect();
			    
			    final int responsecode = conn.getResponseCode();
			    try {
                	paramObj.put("timestamp", System.currentTimeMillis());
                	// availabletype is 2 when the active network's type name is WIFI, and 1
                	// otherwise, including when there is no active network.
                	if(isWifiActive()) {
                		paramObj.put("availabletype", 2);
                	}else {
                		paramObj.put("availabletype", 1);
                	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    
			    // Only HTTP 200 counts as reachable. Any other status, including other 2xx codes,
			    // sends 6001.
			    if(responsecode == 200) {
            		getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", paramObj.toString());
            	}else {
            		errorSend("6001", "Not Reachable");
            	}
			    
        	} catch(IOException e) {
        		errorSend("6001", "Not Reachable");
        	} finally {
        		if(conn!=null) conn.disconnect();
        	}
            super.run();
        }
    }
    
    private boolean isWifiActive(){
        NetworkInfo info = sockMan.getActiveNetworkInfo();
        if(info != null){
            final String type = info.getTypeName();
            return type.equals("WIFI");
        }
        return false;
    }
    
    /**
     * The period is in milliseconds; the first check runs immediately and then every nTime ms. A
     * non-numeric value throws NumberFormatException, and a zero or negative value makes
     * Timer.schedule throw IllegalArgumentException.
     */
    private void watchStart(String strTime) {
    	// Cancelling first means a repeated watchStart replaces the old schedule rather than
    	// adding a second one.
    	watchStop();
    	int nTime = Integer.valueOf(strTime);
    	if(timer == null) timer = new Timer();
    	timer.schedule(new TimerTask() {
    		@Override
    		public void run() {
    			NetworkChecking();
    		}
    	}, 0, nTime);
    }
    
    private void watchStop(){
    	if(timer != null){
    		timer.cancel();
    		// The timer is dropped after cancel because a cancelled Timer can't be scheduled
    		// again.
    		timer.purge();
    		timer = null;
    	}
    }
    
    /**
     * Runs on the timer thread. The mobile check sets 1, then the Wi-Fi check sets 2, so when both
     * are connected the report is 2.
     */
    private void NetworkChecking(){
        final int CONNECT_NONE = 0;
        final int CONNECT_3G = 1;	// 3g or lte. same value
        final int CONNECT_WIFI = 2;
        
    	int state = CONNECT_NONE;
        ConnectivityManager manager = (ConnectivityManager)getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // This variable first holds the mobile network info and is reused for Wi-Fi below.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean is3g = false;
        if ( wifi != null ) {
        	is3g = wifi.isConnected();
        }
        
        wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifi = false;
        if ( wifi != null ) {
        	isWifi = wifi.isConnected();
        } 
        
        if ( is3g ) {
        	state = CONNECT_3G;
        }
        if ( isWifi ) {
        	state = CONNECT_WIFI;
        }
        if ( is3g == false && isWifi == false) {
        	state = CONNECT_NONE;
        }
        try {
        	JSONObject paramObj = new JSONObject();
        	paramObj.put("availabletype", state);
        	paramObj.put("timestamp", System.currentTimeMillis());
        	getApplication().sendDeviceEvent(this.getObjectId(), "_onrecvsuccess", paramObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
    }
    
    private void errorSend(String errcode, String msg) {
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.putOpt("errorcode", errcode);
            paramsObj.putOpt("errormsg", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Errors from this plugin use the _onrecverror event name.
        getApplication().sendDeviceEvent(this.getObjectId(), "_onrecverror", paramsObj.toString());
    }
}
