package com.talrifen.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One user's subscription record, holding the native handler value and a map from message type to
 * its set of topic IDs.
 */
public class XPushTopicInfo {
	String userId;
	String sessionId;
	String projectId;
	// Message Type 별 Topic ID 정보 저장
	public HashMap<String,HashSet<String>> messageTypeMap = null;
	/**
	 * Zero means no handler has been assigned yet.
	 */
	long xpushHandler = 0;
	
	public XPushTopicInfo()
	{
		xpushHandler = 0;
		messageTypeMap = new HashMap<String,HashSet<String>>();
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	public long getXpushHandler() {
		return xpushHandler;
	}
	
	public void setXpushHandler(long handler) {
		this.xpushHandler = handler;
	}
	
	/**
	 * Topic ID List를 messageTypeMap에 추가한다.
	 * @param topicType
	 * @param topicId
	 */
	public void addTopicList(String topicType, String topicId)
	{
		// A missing type gets a fresh set, and an existing set is updated in place, so adding the
		// same topic ID twice keeps one copy.
		Object ids = messageTypeMap.get(topicType);
		HashSet<String> id = null;
		if(ids == null)
		{
			id = new HashSet<String>();
		}
		else
		{
			id = (HashSet<String>)ids;
		}

		id.add(topicId);
		messageTypeMap.put(topicType, id);
	}
	
	/**
	 * 해당 topicType의 topicId를 삭제한다.
	 * @param topicType
	 * @param topicId
	 */
	public void delTopicList(String topicType, String topicId)
	{
		// An unknown type returns quietly instead of failing.
		Set<String> temp = messageTypeMap.get(topicType);
		if(temp == null) //현재는 error가 되지 않지만 경우에 수로 keyName을 잘못 던졌다던지 bypass 시킬 수 있음
			return;
		
		// Message Type 별 Topic ID 정보에 해당 Topic ID 만 삭제함
		temp.remove(topicId);
		
		// Topic ID 가 없는 경우 해당 Message Type 삭제함.
		if(temp.size() == 0)
			messageTypeMap.remove(topicType);
	}
	
	/**
	 * 전체삭제
	 */
	public void delAllTopicList()
	{
		// Removal goes through the iterator because calling messageTypeMap.remove inside this loop
		// would throw ConcurrentModificationException.
		Set<String> types = messageTypeMap.keySet();
		Iterator<String> iterator = types.iterator();
		while(iterator.hasNext())
		{
			String type = iterator.next();
			Set<String> ids = messageTypeMap.get(type);
			// Each set is cleared before its key is removed, so anyone still holding a reference
			// to the set also sees it empty.
			ids.clear();
			iterator.remove();
		}
	}
}
