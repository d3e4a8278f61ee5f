package com.talrifen.plugin;

import com.talrifen.TalrifenApplication;

/**
 * The name and id together identify one plugin object, since several objects of the same plugin
 * may exist.
 */
public interface TalrifenIPlugin {

	/**
	 * 사용자가 정의한 Plugin명을 반환한다.
	 * 
	 * @return Plugin Name
	 */
	public abstract String getPluginName();
	

	/**
	 * 넥사크로 단말 Nimble Layer의 JavaScript에서 생성된 플러그인객체의 Id값을 반환한다. 
	 * 동일한 플러그인객체가 복수로 생성되어 명확한 구분자가 필요할때 사용된다. 
	 * JavaScript에서 할당된 Id값을 가져온다.
	 * 
	 * @return 플러그인객체의 Id값
	 */
	public abstract String getObjectId();
	
	/**
	 * TalrifenAppliction 객체를 가져온다.
	 * 
	 * @return TalrifenAppliction Object
	 */
	public abstract TalrifenApplication getApplication();

	/**
	 * 현 플러그인객체가 뷰객체인지를 판별한다.
	 * 
	 * @return 뷰객체이면 true, 그렇지 않으면 false
	 */
	public boolean isView();

}
