/*
 * Keeps a shared list of XPushTopicInfo records, appending one per handler value given to
 * setXpushHandler, and logs each record's ids in ShowAllHandle. createInstance must run before
 * getInstance, which returns null until then.
 */
package com.talrifen.notification;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * XPush 사용자별 Handler 정보 관리
 *
 */
public class XPushHandler {
	static private XPushHandler INSTANCE = null;
	
	synchronized static public XPushHandler createInstance()
	{
		// Each call replaces the shared instance, so records added to an earlier one are no longer
		// reachable through getInstance.
		INSTANCE = new XPushHandler();
		return INSTANCE;
	}

	synchronized static public XPushHandler getInstance()
	{
		return INSTANCE;
	}

	// XPush 사용자별 Topic 정보 리스트
	ArrayList<XPushTopicInfo> handlerList = null;
	
	public XPushHandler()
	{
		handlerList = new ArrayList<XPushTopicInfo>();
	}
	
	public void setXpushHandler(long handler) {
		// No duplicate check: the same handler value added twice yields two records, each with an
		// empty topic map and unset ids.
		XPushTopicInfo topicInfo = new XPushTopicInfo();
		topicInfo.setXpushHandler(handler);
		handlerList.add(topicInfo);
	}

	public ArrayList<XPushTopicInfo> getHandlerList() {
		return handlerList;
	}
	
	public void ShowAllHandle()
	{
		int size = handlerList.size();
		XPushTopicInfo topicInfo;
		for(int i = 0; i < size; i++)
		{
			topicInfo = handlerList.get(i);
			Log.i("#####", "---------------- EndfirstShowAllHandler---------------------");
			Log.i("#####", "handler                         : " + topicInfo.getXpushHandler());
			Log.i("#####", "userId : " + topicInfo.getUserId());
			Log.i("#####", "sessionId :" + topicInfo.getSessionId());
			Log.i("#####", "projectIdId :" + topicInfo.getProjectId());
			
			Set<String> keys = topicInfo.messageTypeMap.keySet();
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext())
			{
				String type = iterator.next();
				Set<String> ids = topicInfo.messageTypeMap.get(type);
				Iterator<String> iter = ids.iterator();
				while(iter.hasNext())
				{
					String s = iter.next();
				}
			}
		}
	}
}
