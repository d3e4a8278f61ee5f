/*
 * Default notification handler that logs the registration, unregistration, message and error
 * callbacks. On notify it posts a system notification built from the message's key/value map.
 * Tapping that notification opens TalrifenActivity, with the message repacked as intent extras
 * under the ACTION action. On Android O and later, one shared channel is created the first time it
 * is needed.
 */
package com.talrifen.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrifen.TalrifenActivity;

public class DefaultHandler implements TalrifenNotificationHandler
{
	private static final String LOG_TAG              = "DefaultHandler";
	
	/**
	 * Every notification goes to this one channel, and the name is the label the system shows for
	 * it in settings.
	 */
	private static final String DEFAULT_CHANNEL_ID   = "talrifen_default_channel_id";
	private static final String DEFAULT_CHANNEL_NAME = "talrifen_default_channel_name";


	@Override
	public void error(TalrifenNotificationException e)
	{
		Log.e(LOG_TAG, "error: " + e.getLocalizedMessage(), e);
	}

	@Override
	public void registered(String regId) throws TalrifenNotificationException
	{
		Log.d(LOG_TAG, "registered: regId = \"" + regId + "\"");
	}

	@Override
	public void unregistered(String regId) throws TalrifenNotificationException
	{
		Log.d(LOG_TAG, "unregistered: regId = \"" + regId + "\"");
	}

	@Override
	public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		Log.d(LOG_TAG, "message: message" + " -> " + message.toJSONString());
	}

	@Override
	public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel is checked first, so it is created once and reused on later calls.
			if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null)
			{
				nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		
		Intent intent = new Intent(context, TalrifenActivity.class);
		intent.setAction(TalrifenNotificationMessage.ACTION);
		// toBundle also sets the KEY flag, which lets handleMessage(Intent) accept this intent
		// when the activity receives it.
		intent.putExtras(message.toBundle());
		
		PendingIntent contentIntent = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Android 12 and later require a mutability flag. Request code 0 with
			// FLAG_UPDATE_CURRENT means each new notification overwrites the extras of the same
			// pending intent.
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
		
		// set icon
		builder.setSmallIcon(context.getApplicationInfo().icon);
		
		// set title
        String title = message.getMessages().get("alert");
        // The title falls back from alert to title to message, so {"message":"Hi"} gives "Hi" as
        // both title and body.
        if(title == null) {
			title = message.getMessages().get("title");
		}
        if(title == null) {
			title = message.getMessages().get("message");
		}
        if(title != null) {
			builder.setContentTitle(title);
		}
        
        // set body
        String body = message.getMessages().get("body");
        if(body == null) {
			body = message.getMessages().get("message");
		}
        if(body != null) {
			builder.setContentText(body);
		}
        
        // The expanded view shows placeholder text when no body was found.
        builder.setStyle((new NotificationCompat.BigTextStyle().bigText(body != null ? body : "......")));
        
        // set badge if necessary 
		String badge = message.getMessages().get("badge");
		// A non-numeric badge such as "x" is ignored, while "3" sets the count to 3.
		if(badge != null)
		{
			try
			{
        		int badgeInt = Integer.parseInt(badge);
        		
				builder.setNumber(badgeInt);
			}
			catch(NumberFormatException e) {}
		}
							
		// set auto cancel
		builder.setAutoCancel(true);
		
		// set defaults
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		
		builder.setContentIntent(contentIntent);
		
		// Id 0 is used for every post, so each new notification replaces the one shown before.
		nm.notify(0, builder.build());
	}

}
