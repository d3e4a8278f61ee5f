package com.talrifen.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase Cloud Messaging messages and tokens and hands them to the notification manager.
 */
public class TalrifenMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		TalrifenNotificationManager.getInstance(this).handleMessage(remoteMessage);
	}

	@Override
	public void onNewToken(String token)
	{
		TalrifenNotificationManager.getInstance(this).updateRegistrationId(token);
	}
}
