package com.talrifen;

import android.content.Intent;
import android.os.Environment;

import com.talrifen.util.Log;

/**
 * Plugin.
 * 
 *
 */
public abstract class TalrifenExtendedAPI implements TalrifenIExtendedAPI 
{

    private static final String LOG_TAG = "TalrifenExtendedAPI";
    /**
     * Handle passed back to the application with every sendEvent call. It is only meaningful after
     * setContextExtendedAPI.
     */
    public long contextExtendedAPI;
    private String extendedAPIName;
    private String objectId;
    private TalrifenExtendedAPIManager manager;
    private TalrifenApplication application;


    /**
     * Plugin 이름은 클래스 이름으로 생성한다.
     */
    public TalrifenExtendedAPI(String objectId)
    {
    	this.objectId = objectId;
        this.manager = TalrifenExtendedAPIManager.getInstance();
        // The simple class name is the default. setPluginName or setExAPIContext can overwrite it
        // later.
        this.extendedAPIName =  getClass().getSimpleName();
    }
    
    public String getObjectId()
    {
    	return this.objectId;
    }
    
    public String getExtendedAPIName() {
		return extendedAPIName;
	}
    
    public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

    public TalrifenApplication getApplication() {
		return application;
	}
    
    protected void setContextExtendedAPI(long contextExtendedAPI)
    {
    	this.contextExtendedAPI = contextExtendedAPI;
    	
    }
    
    public long getContextExtendedAPI()
    {
    	return this.contextExtendedAPI;
    }
    
    protected void setPluginName(String pluginName)
    {
        this.extendedAPIName =  pluginName;
    }
    
    /**
     * Writes the same field as setPluginName, so whichever runs last wins.
     */
    protected void setExAPIContext(String contextName)
    {
    	extendedAPIName = contextName;
    }

    /**
     * Plugin 초기화 
     *   
     */
    public abstract void init();
    
    /**
     * ExtendedAPI 해제 
     *   
     */
    public abstract void release();

    /**
     * 설명 : Javascript code 에서 call 되어 호출 &lt;br&gt;
     * business logic 이 들어가는 영역 &lt;br&gt;
     * parameter 와 결과값은 TalrifenExAPIVariantArray 사용
     * @param argv List of Arguments
     *  
     * @return 결과값 TalrifenExAPIVariantArray
     */    
    abstract public TalrifenExAPIVariantArray execute(TalrifenExAPIVariantArray argv);

    /**
     * 설명 : ExtendedAPI 전용 StartActivityForResult 결과 처리
     * @param requestCode 호출한 곳 request code
     * @param resultCode  startActivityForResult 실행 결과
     * @param intent setResult(code, intent) 로 받는 값
     */
    abstract public void onActivityResult(int requestCode, int resultCode, final Intent intent);
    
    /**
     * 설명 : permission request result
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    abstract public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * 설명 : permission requested and granted
     * @param param
     */
    public void onPermissionGranted(TalrifenExAPIVariantArray param)
    {
    	// By default a granted permission re-runs execute with the saved parameters, and the
    	// result is discarded.
    	execute(param);
    }

    protected TalrifenExtendedAPIManager getManager()
    {
    	return manager;
    }
 
    protected void callback(TalrifenExAPIVariantArray eventInfoArray)
    {
        // Passes this instance along so the manager can tell which ExtendedAPI raised the
        // callback.
        manager.callback(this, eventInfoArray);
    }
    
    /**
     * "1" and "3" map to the app's internal files dir under TALRIFEN/. "2" maps to external storage
     * root only when it is mounted. Any other value, or unmounted storage, returns "". The
     * argument must not be null.
     */
    public String getEnvironmentPath(String EnvironmentPath)
    {
        String environment_path = "";

        if (EnvironmentPath.equals("1")||EnvironmentPath.equals("3")) { // 1, 3 : 앱 내부 저장소
            // Needs the manager to hold an activity, otherwise this line throws
            // NullPointerException.
            environment_path = manager.getActivity().getFilesDir() + "/TALRIFEN/";
            Log.d("TalrifenPlugin", "1 or 3: " + environment_path);
        } else if (EnvironmentPath.equals("2"))   // 2 : 외장 저장소
        {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                environment_path = Environment.getExternalStorageDirectory().getAbsolutePath()  + "/";
                Log.d("TalrifenPlugin", "2 : " + environment_path);
            } else {
                Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.    : ");
            }
        }

        return environment_path;
    }
    
    protected void sendEvent(TalrifenExAPIVariantArray eventInfo)
    {
    	// Requires setApplication to have been called first, otherwise getApplication returns null
    	// and this throws.
    	getApplication().sendExtendedAPIEvent(contextExtendedAPI, eventInfo);
    }
}
