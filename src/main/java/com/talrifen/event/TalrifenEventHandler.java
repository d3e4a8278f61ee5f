package com.talrifen.event;

/**
 * Receives user notifications passed on by TalrifenEventManager.
 */
public interface TalrifenEventHandler {
	void onUserNotify(int nNotifyID, String strNotifyMessage);
}
