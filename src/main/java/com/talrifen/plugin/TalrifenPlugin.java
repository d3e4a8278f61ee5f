package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for PO(Plugin Object)
 * Sub class of TalrifenPlugin must override all abstract methods
 * 
 *
 */
public abstract class TalrifenPlugin implements TalrifenIPlugin, TalrifenPermissionListener{

	/**
	 * TalrifenApplication Instance
	 */
	private TalrifenApplication application;
	
	/**
	 * Plugin manager which routes callbacks
	 */
	private TalrifenPluginManager manager;
	
	/**
	 * Plugin Name
	 */
	private String pluginName;
	
	/**
	 * PO id
	 */
	private String objectId;

	/**
	 * Constructor
	 * 
	 * @param objectId PO id
	 */
	public TalrifenPlugin(String objectId){
		// The manager is captured once at construction, so callbacks go to the singleton that
		// existed at that time.
		this.objectId = objectId;
		this.manager = TalrifenPluginManager.getInstance();
		// By default the plugin name is the simple class name; subclasses can replace it through
		// setPluginName.
		this.pluginName = this.getClass().getSimpleName();
	}
	
	/*  (non-Jsdoc)
	 * @see com.talrifen.plugin.TalrifenIPlugin#getObjectId()
	 */
	@Override
	public String getObjectId() {
		return objectId;
	}
	
	/* (non-Jsdoc)
	 * @see com.talrifen.plugin.TalrifenIPlugin#getPluginName()
	 */
	@Override
	public String getPluginName() {
		return pluginName;
	}
	

	/**
	 * Enable user to specify the PO private name 
	 * 
	 * @param pluginName
	 * Plugin name assigned by user who defines
	 *
	 */
	protected void setPluginName( String pluginName ) {
		this.pluginName = pluginName;
	}

	/* (non-Jsdoc)
	 * @see com.talrifen.plugin.TalrifenIPlugin#getApplication()
	 */
	@Override
	public TalrifenApplication getApplication() {
		// This is null until setApplication is called.
		return application;
	}
	
	/**
	 * Assign TalrifenApplication instance to plugin's application instance
	 * 
	 * @param application TalrifenApplication instance
	 */
	public void setApplication( TalrifenApplication application ) {
		this.application = application;
	}

	/* (non-Jsdoc)
	 * @see com.talrifen.plugin.TalrifenIPlugin#isView()
	 */
	@Override
	public boolean isView() {
		return false;
	}
	
	public abstract void init(JSONObject jsonObj);
	abstract public void release(JSONObject jsonObj);
	abstract public void execute( String method, JSONObject jsonObj );
	
	/**
	 * permission 항목의 특정 권한 상태를 반환한다.
	 * 
	 * @param jsonObj permission 권한 수행시 인자로 넘어온 jsonObject
	 */
	@Override
	public void onPermissionGranted( JSONObject jsonObj ){
		// If "method" is missing, execute is called with a null method, so subclasses must handle
		// a null method.
		String method = null;
		try {
			method = jsonObj.getString("method");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.execute( method, jsonObj );
	}
	

	/**
	 * Returns TalrifenPluginManager
	 * 
	 * @return TalrifenPluginManager
	 */
	protected TalrifenPluginManager getManager() {
		return manager;
	}
	/**
	 *  플러그인객체의 수행결과값을 콜백을 통해서 NimbleLayer의  JavaScript로 전달한다.
	 *  
	 *  @param callbackId 호출된 콜백함수식별자. 문자열 형태이며, NimbleLayer의 JavaScript에서 전달받은 id값을 사용함.
	 *  @param jsonObj 플러그인객체의 수행 결과값, json형식의 문자열
	 */

	protected void callback( String callbackId, JSONObject jsonObj ) {
		// jsonObj must not be null, because toString is called on it before handing off.
		manager.callback( this, callbackId, jsonObj.toString() );
	}
	
	/**
	 *  플러그인객체의 수행결과값을 콜백을 통해서 NimbleLayer의  JavaScript로 전달한다.
	 *  
	 *  @param callbackId 호출된 콜백함수식별자. 문자열 형태이며, NimbleLayer의 JavaScript에서 전달받은 id값을 사용함.
	 *   @param strJsonObj 플러그인객체의 수행 결과값 , json형식의 문자열
	 */
	protected void callback( String callbackId, String strJsonObj ) {
		manager.callback( this, callbackId, strJsonObj );
	}


	/**
	 * 자바스크립팅 인터페이스를 통해 전달된 environmentPath 값에 따라 해당하는 경로명을 알려준다.
	 * 
	 * <p> 위치값 판별방법
	 *  1:	  로컬 프로젝트 경로 리턴 (getLocalProjectPath)
	 *  2: 	  외부스토리지 경로 (getExternalStorageDirectory())
	 *  3:    1과 동일
	 *  
	 * @param  EnvironmentPath 설정 인자값
	 * @return environmentPath값에 따른 경로명 
	 *  
	 */
	public String getEnvironmentPath( String EnvironmentPath ) {

		// An empty string is returned for any value other than "1", "2" or "3", and for "2" when
		// external storage is not mounted.
		String environment_path			= "";

		// 1, 3: 로컬 프로젝트 경로 리턴
		if( EnvironmentPath.equals("1") || EnvironmentPath.equals("3") ) {
			// This requires setApplication to have been called; otherwise the next line throws
			// NullPointerException.
			TalrifenApplication application = this.getApplication();
			environment_path = application.getResourceManager().getLocalProjectPath();
			Log.d("TalrifenPlugin", "1 or 3: " + environment_path );
			
			// 2: 외부저장장소 리턴
		} else if( EnvironmentPath.equals("2") ) {
		
			if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )){
				// A trailing slash is added so callers can append a file name directly.
				environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				Log.d("TalrifenPlugin", "2 : " + environment_path );
			}else{
				Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다. " + "   : " );
			}	
		}	
	
		return environment_path;
	}

}
