package com.talrifen.plugin;

import android.content.Context;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
	
	private static final String LOG_TAG = "JavaScriptInterface";
	
	/**
	 *  TalrifenApplication instance
	 */
	private TalrifenApplication application;

	/**
	 * Constructor
	 * 
	 * @param application TalrifenApplication instance
	 */
	public JavaScriptInterface(TalrifenApplication application) {
		this.application = application;
	}
	
	/**
	 * 넥사크로에서 postMessage를 통해 전달한 JSON정보를 해석하여 plugin Class를 지정하고 Plugin 명령을 수행한다.
	 * postMessage메시지에는 문자열로 표현된 JSON객체를 받아서 TalrifenPlugin객체에게 전달한다.
	 * TalrifenPlugin객체는 사용자가 정의한 기능을 수행한다.
	 * 
	 * postMessage 메시지 형식
	 *  {"id":"1333003629655","div":"Alarm","method":"vibrate","param1":".","param2":"false","param3":"false"}
	 * 
	 * <br>div 플러그인 명
	 * ,method 수행메소드
	 * ,id 플러그인 개체 id 
	 * 
	 * @param jsonStr JSON형식의 문자열
	 * @param context Activity Context
	 * @throws JSONException
	 * @throws IOException
	 */
	public void exec( String jsonStr, Context context ) throws JSONException, IOException {

		// Malformed JSON throws out of exec here, before any routing happens.
		JSONObject jsonObj = new JSONObject( jsonStr );

		String id		= "";
		String div		= "";
		String method	= "";
		// If any of the three keys is missing, the values already read are kept and the rest stay
		// empty, so routing carries on and usually falls through to a "not found" log.
		try{
			id		= jsonObj.getString("id");
			div		= jsonObj.getString("div");
			method	= jsonObj.getString("method");
		}catch( JSONException e ){
			Log.i( LOG_TAG, "div/method parsing error ["+e.toString()+"]"+e );
		}
		
		TalrifenPluginManager pm = TalrifenPluginManager.getInstance();
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		// Only registered plugin names get constructor, destroy or method dispatch; "Update" is
		// handled below without any plugin object.
		if( pm.containsPlugin(div) ){
			if( method.equals("constructor") ){
			// init plugin object
				try{
					TalrifenPlugin pluginObject = pm.newPluginObject(application, div, id);
					pluginObject.init(jsonObj);
				}catch( TalrifenPluginException e ){
					Log.e( LOG_TAG, "Failed create PO["+id+"@"+div+"]"+e );
				}
			}else if( method.equals("destroy") ){
			// release plugin object
				TalrifenPlugin pluginObject = pm.getPluginObject( id );
				if( pluginObject != null ){
					pluginObject.release( jsonObj );
					pm.removePluginObject( id );
				}else{
					Log.w( LOG_TAG, "Not found PO["+id+"@"+div+"]");
				}
				Log.e( LOG_TAG, "Hash Map Destroy!!!!!!" );
			}else{
			// execute plugin method
				TalrifenPlugin pluginObject = pm.getPluginObject( id );
				if( pluginObject != null ){
					try {
						// The permission manager runs first, then the method is run directly, so a
						// method may run both here and again through onPermissionGranted.
						npm.execute(pluginObject,jsonObj);
						pm.execute( pluginObject, method, jsonObj );
					} catch (TalrifenPluginException e) {
						e.printStackTrace();
					}
				}else if( div.equals("Browser")){
					Browser browser = new Browser(context);
					browser.execute(method, jsonObj);
				}else{
					Log.w( LOG_TAG, "Not found PO["+id+"@"+div+"]");
				}
			}
		}else if( div.equals("Update") ){
			if(method.equals("enableAutoUpdate")){
				Talrifen ncro = Talrifen.getInstance();
				if(ncro != null){
					ncro.enableAutoUpdate();
				}
			}else{
				Log.w( LOG_TAG, "Not found PO["+id+"@"+div+"]");
			}
		}else{
			Log.e( LOG_TAG, "NOT MATCH DIV!!!!!" );
		}
	}
}
