package com.talrifen.view;

import static com.talrifen.TestSupport.onPlatformThread;
import static com.talrifen.TestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.TalrifenExtendedAPIManager;
import com.talrifen.TestSupport;
import com.talrifen.TestSupport.Upcall;

import java.lang.reflect.Method;
import java.util.List;

import host.Start;
import libtalrifen.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * TalrifenLayout's alert/confirm, timer, extended API and XPush upcalls, made
 * on the platform thread as the engine makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutUpcallsTest
{
	private ActivityController<TalrifenActivity> controller;
	private TalrifenLayout layout;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		TestSupport.awaitCall("nativeLoadApplication");
		TalrifenActivity activity = controller.get();
		layout = Start.layout(activity);
	}

	@Test
	public void alertWaitsForOkAndConfirmReturnsTheButton() throws Exception
	{
		Upcall alerted = call("alert", new Class<?>[] { String.class, String.class }, "Title", "Saved");
		AlertDialog dialog = awaitDialog(null);
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		TestSupport.idle(50);
		assertEquals("alert returned before the dialog was answered", 1, alerted.done.getCount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(null, result(alerted));

		assertEquals(true, confirm(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void confirmCancelOrBackIsFalse() throws Exception
	{
		assertEquals(false, confirm(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(false, confirm(0)); // the back key cancels
	}

	private Object confirm(int button) throws Exception
	{
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		Upcall done = call("confirm", new Class<?>[] { String.class, String.class, String.class }, "Title", "Delete?", "question");
		AlertDialog dialog = awaitDialog(previous);
		assertEquals("Delete?", shadowOf(dialog).getMessage().toString());
		if (button == 0)
		{
			dialog.cancel();
		}
		else
		{
			dialog.getButton(button).performClick();
		}
		return result(done);
	}

	@Test
	public void timerKicksTheEngineUntilDeleted() throws Exception
	{
		result(call("insertNewTimer", new Class<?>[] { long.class, int.class, long.class }, 1L, 7, 100L));
		awaitCount("Native.IntervalKickTimer(7, 1)", 3);
		result(call("deleteTimer", new Class<?>[] { long.class, int.class }, 1L, 7));
		int kicks = Engine.calls("Native.IntervalKickTimer").size();
		TestSupport.idle(300);
		assertEquals(kicks, Engine.calls("Native.IntervalKickTimer").size());
	}

	@Test
	public void timerDeletedBeforeItFiresNeverKicks() throws Exception
	{
		result(onPlatformThread(() -> {
			invoke("insertNewTimer", new Class<?>[] { long.class, int.class, long.class }, 1L, 8, 200L);
			return invoke("deleteTimer", new Class<?>[] { long.class, int.class }, 1L, 8);
		}));
		TestSupport.idle(300);
		assertTrue(Engine.calls("Native.IntervalKickTimer").isEmpty());
	}

	/** A caller's adapter: answers execute with its arguments reversed and sends one event. */
	public static class ReverseAdapter extends TalrifenExtendedAPI
	{
		static boolean released;

		public ReverseAdapter(String objectId)
		{
			super(objectId);
		}

		@Override
		public void init()
		{
			released = false;
		}

		@Override
		public void release()
		{
			released = true;
		}

		@Override
		public TalrifenExAPIVariantArray execute(TalrifenExAPIVariantArray argv)
		{
			TalrifenExAPIVariantArray result = new TalrifenExAPIVariantArray();
			for (int i = argv.getSize() - 1; i >= 0; i--)
			{
				result.addVariant(argv.getVariantAt(i));
			}
			sendEvent(result);
			return result;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		}
	}

	@Test
	public void extendedAPIAdapterIsBuiltByNameAndSendsEvents() throws Exception
	{
		assertEquals("0", result(call("createExtendedAPI", new Class<?>[] { String.class, String.class, long.class },
				"ex1", ReverseAdapter.class.getName(), 77L)));
		TalrifenExAPIVariantArray args = new TalrifenExAPIVariantArray();
		args.addVariant("a");
		args.addVariant(2);
		TalrifenExAPIVariantArray answer = (TalrifenExAPIVariantArray) result(call("execExtendedAPI",
				new Class<?>[] { String.class, TalrifenExAPIVariantArray.class }, "ex1", args));
		assertEquals(2, answer.getVariantAt(0));
		assertEquals("a", answer.getVariantAt(1));
		assertEquals("[nativeSendExtendedAPIEvent(77, TalrifenExAPIVariantArray)]", Engine.calls("nativeSendExtendedAPIEvent").toString());

		result(call("destroyExtendedAPI", new Class<?>[] { String.class }, "ex1"));
		assertTrue(ReverseAdapter.released);
		assertNull(TalrifenExtendedAPIManager.getInstance().getExtendedAPIObject("ex1"));
	}

	@Test
	public void missingAdapterClassIsReportedToTheEngine() throws Exception
	{
		assertEquals("Failed to create a ExAPI [ex2@com.example.NoSuchAdapter]", result(call("createExtendedAPI",
				new Class<?>[] { String.class, String.class, long.class }, "ex2", "com.example.NoSuchAdapter", 78L)));
		assertNull(result(call("execExtendedAPI", new Class<?>[] { String.class, TalrifenExAPIVariantArray.class },
				"ex2", new TalrifenExAPIVariantArray())));
	}

	@Test
	public void xpushTopicsReconnectAfterResumeAndNetworkChange() throws Exception
	{
		result(call("SetHandlerToXPushNative", new Class<?>[] { long.class }, 9L));
		result(call("SetConnectToXPushNative", new Class<?>[] { long.class, String.class, String.class, String.class }, 9L, "user", "session", "project"));
		result(call("SetAddfToXPushNative", new Class<?>[] { long.class, String.class, String.class }, 9L, "news", "t1"));

		// the engine's client is not connected yet: a resume connects it
		controller.pause().resume();
		awaitCount("Native.XPushNativeRequestMessage", 1);
		assertEquals(0, count("Native.XPushNativeDisconnect"));
		assertEquals(List.of("Native.XPushNativeConnect(9, user, session, project)"), Engine.calls("Native.XPushNativeConnect"));
		assertEquals(List.of("Native.XPushNativeCommand(9, news, t1)"), Engine.calls("Native.XPushNativeCommand"));
		assertEquals(List.of("Native.XPushNativeRequestMessage(9, news, [t1])"), Engine.calls("Native.XPushNativeRequestMessage"));

		// the network goes, then comes back
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitCount("Native.XPushNativeDisconnect(9, false)", 1);
		shadowOf(cm).setActiveNetworkInfo(network);
		Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
		controller.get().sendBroadcast(back);
		awaitCount("Native.XPushNativeRequestMessage", 2);
		assertEquals(1, count("Native.XPushNativeDisconnect"));
		// a change while connected: the topic is disconnected before it connects again
		controller.get().sendBroadcast(back);
		awaitCount("Native.XPushNativeRequestMessage", 3);
		assertEquals(2, count("Native.XPushNativeDisconnect(9, false)"));
		assertEquals(3, count("Native.XPushNativeConnect(9, user, session, project)"));

		controller.pause();
		awaitCount("Native.XPushNativeDisconnect(9, true)", 1);
	}

	@Test
	public void pluginViewWithWindowHandleButNoParentIsCreated() throws Exception
	{
		Object plugin = result(call("createPluginView", new Class<?>[] { String.class, long.class, long.class, Rect.class, TalrifenView.class },
				"WebView", 7L, 99L, new Rect(0, 0, 100, 100), null));
		assertSame(plugin, TalrifenWindowManager.getInstance().getWindow(7L));
	}

	private Upcall call(final String method, final Class<?>[] types, final Object... args)
	{
		return onPlatformThread(() -> invoke(method, types, args));
	}

	private Object invoke(String method, Class<?>[] types, Object... args) throws Exception
	{
		Method m = TalrifenLayout.class.getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(layout, args);
	}

	private static AlertDialog awaitDialog(AlertDialog previous) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while ((ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() == previous)
				&& System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog != previous && dialog.isShowing());
		return dialog;
	}

	private static void awaitCount(String prefix, int count) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (count(prefix) < count && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
		}
		assertTrue(Engine.calls().toString(), count(prefix) >= count);
	}

	private static int count(String prefix)
	{
		int n = 0;
		for (String call : Engine.calls())
		{
			n += call.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}
}
