package com.talrifen.permission;

import org.json.JSONObject;

/**
 * The grant callback: implementers receive the same JSON that started the call and continue from
 * it.
 */
public interface TalrifenPermissionListener {
	
	/**
	 * permission 항목의 특정 권한 상태를 반환한다.
	 * 
	 * @param jsonObj permission 권한 수행시 인자로 넘어온 jsonObject
	 */
	public void onPermissionGranted( JSONObject jsonObj );
}
