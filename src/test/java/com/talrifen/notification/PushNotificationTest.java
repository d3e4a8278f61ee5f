package com.talrifen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import firebase.Firebase;

import libtalrifen.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * FCM messages and tokens handed to TalrifenMessagingService by Firebase's stand-in
 * (stubs/java/firebase), with {@code <notification enable="true">}.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// the config is read from resources, where notification is off
		Talrifen.getInstance(app).getConfig().getNotificationConfig().setEnable(true);
	}

	private ActivityController<TalrifenActivity> launch(Intent intent) throws Exception
	{
		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
		TestSupport.awaitCall("nativeLoadApplication");
		TestSupport.idle(100);
		return controller;
	}

	private static final String MESSAGE = "{\"alert\":\"Hello\",\"badge\":\"3\"}";

	private static String awaitNotificationEvent(String reason) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (String call : Engine.calls("nativeSendApplicationEvent"))
			{
				if (call.contains("on_fire_onnotification, {\"reason\":" + reason))
				{
					return call;
				}
			}
			TestSupport.idle(10);
		}
		throw new AssertionError("no reason " + reason + " event; engine got " + Engine.calls());
	}

	@Test
	public void messageWhileResumedReachesTheEngine() throws Exception
	{
		launch(null);
		// Firebase cannot be had here: the token request fails and is reported, the start goes on
		assertEquals("nativeSendApplicationEvent(on_fire_onnotification, {\"reason\":300,\"messages\":\"\",\"error\":\"getInstanceId failed\"})",
				awaitNotificationEvent("300"));

		Firebase.message(MESSAGE);

		String call = awaitNotificationEvent("200");
		assertTrue(call, call.contains("\"messages\":{"));
		assertTrue(call, call.contains("\"alert\":\"Hello\""));
		assertTrue(call, call.contains("\"badge\":\"3\""));
	}

	@Test
	public void messageWhilePausedPostsANotificationThatReopensTheActivity() throws Exception
	{
		launch(null).pause();

		Firebase.message(MESSAGE);

		TestSupport.idle(100);
		assertTrue(Engine.calls().toString(), !Engine.calls().toString().contains("\"reason\":200"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(3, notification.number);

		// the user taps it: Android starts the activity with the content intent
		notification.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TalrifenActivity.class.getName(), started.getComponent().getClassName());
		launch(started);

		String call = awaitNotificationEvent("200");
		assertTrue(call, call.contains("\"alert\":\"Hello\""));
	}

	@Test
	public void newTokenIsStoredAndReportedAtTheNextStart() throws Exception
	{
		ActivityController<TalrifenActivity> controller = launch(null);

		Firebase.token("token-1");
		// the engine's own query (an upcall) gets the stored token
		assertEquals("token-1", ReflectionHelpers.callInstanceMethod(Talrifen.getInstance(), "getRegisterationId"));

		controller.pause().stop().destroy();
		launch(null);
		assertEquals("nativeSendApplicationEvent(on_fire_onnotification, {\"reason\":100,\"messages\":\"\",\"token\":\"token-1\"})",
				awaitNotificationEvent("100"));
	}
}
