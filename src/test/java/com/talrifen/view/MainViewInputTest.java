package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.util.Arrays;

import host.Start;
import libtalrifen.Engine;
import libtalrifen.ShadowTalrifenApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's main window in the layout, and touches, keys and IME text reaching it. */
@RunWith(RobolectricTestRunner.class)
public class MainViewInputTest
{
	private TalrifenActivity activity;
	private TalrifenLayout layout;
	private TalrifenView view;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		TestSupport.idle(300);
		layout = Start.layout(activity);
		view = layout.getMainView();
		Engine.clear();
	}

	private void touch(int action, long downTime, int x, int y)
	{
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void key(int action, int keyCode, int scanCode)
	{
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, 1, scanCode, 0, InputDevice.SOURCE_KEYBOARD));
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception
	{
		// the window the engine created at load is the layout's main view
		assertSame(layout, view.getParent());
		assertSame(view, TalrifenWindowManager.getInstance().getWindow(ShadowTalrifenApplication.MAIN_WINDOW_HANDLE));

		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 50, 60);
		touch(MotionEvent.ACTION_UP, down, 50, 60);
		TestSupport.idle(100);
		assertEquals(Arrays.asList("nativeSendMotionEvent(ACTION_DOWN 50,60)", "nativeSendMotionEvent(ACTION_UP 50,60)"),
				Engine.calls("nativeSendMotionEvent"));

		// a press held past the long-press timeout, once the double-tap timeout is over
		TestSupport.idle(400);
		Engine.clear();
		down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 70, 80);
		TestSupport.idle(800);
		touch(MotionEvent.ACTION_UP, down, 70, 80);
		TestSupport.idle(100);
		assertEquals(Arrays.asList("nativeSendGestureEvent(ACTION_DOWN 70,80, 4354)"), Engine.calls("nativeSendGestureEvent"));
		assertEquals(Arrays.asList("nativeSendMotionEvent(ACTION_DOWN 70,80)", "nativeSendMotionEvent(ACTION_UP 70,80)"),
				Engine.calls("nativeSendMotionEvent"));

		// a printable key: key down with the code point, character, key up; Back goes as a key event
		Engine.clear();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 48);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 48);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 158);
		TestSupport.idle(100);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(256, 0, 98, 30 0 null)", "nativeSendKeypadEvent(258, 98, 0, null)",
				"nativeSendKeypadEvent(257, 0, 98, 30 1 null)"), Engine.calls("nativeSendKeypadEvent"));
		assertEquals(Arrays.asList("nativeSendKeyEvent(4 1 null)"), Engine.calls("nativeSendKeyEvent"));
	}

	@Test
	public void imeTextReachesTheEngine() throws Exception
	{
		InputConnection input = view.onCreateInputConnection(new EditorInfo());

		input.commitText("a", 1);
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(256, 65, 0, null)", "nativeSendKeypadEvent(258, 97, 0, null)",
				"nativeSendKeypadEvent(257, 65, 0, null)"), Engine.calls("nativeSendKeypadEvent"));

		// a composition starts, then the IME commits it
		Engine.clear();
		input.setComposingText("\uAC00", 1);
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(256, 229, 0, null)", "nativeSendKeypadEvent(269, 0, 0, null)",
				"nativeSendKeypadEvent(271, 0, 24, null)", "nativeSendKeypadEvent(257, 229, 0, null)"),
				Engine.calls("nativeSendKeypadEvent"));
		assertEquals("\uAC00", view.getCompStr());
		Engine.clear();
		input.commitText("\uAC00", 1);
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(271, 0, 2048, null)"), Engine.calls("nativeSendKeypadEvent"));
		assertEquals("\uAC00", view.getResultStr());

		// a composition the IME finishes
		input.setComposingText("\uB098", 1);
		TestSupport.idle(50);
		Engine.clear();
		input.finishComposingText();
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(271, 0, 2048, null)"), Engine.calls("nativeSendKeypadEvent"));
		assertEquals("\uB098", view.getResultStr());
	}

	@Test
	public void committedNewlineLeavesLaterCommitsAsText() throws Exception
	{
		InputConnection input = view.onCreateInputConnection(new EditorInfo());

		input.commitText("\n", 1);
		input.setComposingText("\uAC00", 1);
		TestSupport.idle(50);
		Engine.clear();
		input.commitText("\uAC00", 1);
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeSendKeypadEvent(271, 0, 2048, null)"), Engine.calls("nativeSendKeypadEvent"));
		assertEquals("\uAC00", view.getResultStr());
	}
}
