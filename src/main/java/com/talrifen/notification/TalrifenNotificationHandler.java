/*
 * Callback contract the manager calls for errors, token registration and unregistration, messages
 * when events are enabled, and posting a notification otherwise.
 */
package com.talrifen.notification;

import android.content.Context;

public interface TalrifenNotificationHandler
{
	public void error(TalrifenNotificationException e);
	public void registered(String regId) throws TalrifenNotificationException;
	public void unregistered(String regId) throws TalrifenNotificationException;
	public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException;
	public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException;
}
