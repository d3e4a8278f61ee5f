/*
 * Keeps one static handler and forwards logged user notifications to it; notifications that arrive
 * before a handler is set are only logged. Passing null to setEventhandler is ignored, so a
 * handler can be replaced but never cleared.
 */
package com.talrifen.event;

import android.util.Log;

public final class TalrifenEventManager {
	protected TalrifenEventManager() { };
	
	private static TalrifenEventHandler eventhandler = null;
	
	public static void setEventhandler(TalrifenEventHandler eventhandler) {
		if(eventhandler == null)
        	return;
        
        TalrifenEventManager.eventhandler = eventhandler;
	}
	public static void onUserNotify(int nNotifyID, String strMessage) {
		Log.d("TalrifenEventManager ", "onUserNotify nNotifyID : " + nNotifyID + " strMessage : " + strMessage);
        if(eventhandler != null) {
        	eventhandler.onUserNotify(nNotifyID, strMessage);
        }
	}
}
