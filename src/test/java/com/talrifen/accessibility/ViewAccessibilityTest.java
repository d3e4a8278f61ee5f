package com.talrifen.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.input.KeypadManager;
import com.talrifen.view.TalrifenView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Start;
import libtalrifen.Engine;
import libtalrifen.ShadowTalrifenElementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's accessibility notices become virtual nodes of the main view (through
 * ExploreByTouchHelper), hovers reach the engine, and set-text actions go back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewAccessibilityTest
{
	private static final String BUTTON = "{\"handle\":100,\"elementId\":\"okButton\",\"name\":\"\",\"label\":\"OK\",\"value\":\"\","
			+ "\"role\":\"PUSHBUTTON\",\"status\":\"FOCUSABLE\",\"inputText\":\"\",\"description\":\"OK button\","
			+ "\"x1\":10,\"y1\":20,\"x2\":110,\"y2\":60,\"listMax\":0,\"listIndex\":0,\"isReadOnly\":0,\"isPassword\":0}";

	private TalrifenActivity activity;
	private TalrifenView view;
	private ShadowAccessibilityManager accessibility;
	private AccessibilityNodeProvider provider;

	@Before
	public void setUp() throws Exception
	{
		// a keypad request left over from another test would read the first layout as a keypad
		ReflectionHelpers.setStaticField(KeypadManager.class, "bToggle", false);
		activity = TestSupport.launch();
		TestSupport.idle(300);
		view = Start.layout(activity).getMainView();
		// a screen reader with touch exploration
		accessibility = shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE));
		accessibility.setEnabled(true);
		accessibility.setTouchExplorationEnabled(true);
		provider = ((View) ReflectionHelpers.callInstanceMethod(view.getRenderer(), "getSurfaceView")).getAccessibilityNodeProvider();
		// the engine's element 100 (BUTTON) on the screen
		ShadowTalrifenElementUtils.place(100, new Rect(10, 20, 110, 60));
		Engine.clear();
	}

	/** Types of the events announced for the engine's element (those carrying its description). */
	private List<Integer> announced(String description)
	{
		List<Integer> types = new ArrayList<>();
		for (AccessibilityEvent event : accessibility.getSentAccessibilityEvents())
		{
			if (description.contentEquals(String.valueOf(event.getContentDescription())))
			{
				types.add(event.getEventType());
			}
		}
		return types;
	}

	private void hover(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		activity.dispatchGenericMotionEvent(event);
	}

	@Test
	public void noticeBuildsTheVirtualNodeAndAnnouncesIt() throws Exception
	{
		view.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, BUTTON);
		TestSupport.idle(100);
		assertEquals(Arrays.asList(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED), announced("OK button"));

		AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(View.NO_ID);
		assertEquals(1, host.getChildCount());
		AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(0);
		assertEquals("OK", node.getText().toString());
		assertEquals(Button.class.getName(), node.getClassName());
		assertEquals("com.talrifen:id/okButton", node.getViewIdResourceName());
		Rect bounds = new Rect();
		node.getBoundsInParent(bounds);
		assertEquals(new Rect(10, 20, 110, 60), bounds);
		assertTrue(node.isVisibleToUser());
		assertTrue(node.isAccessibilityFocused());
	}

	@Test
	public void hoverOnANodeFocusesIt() throws Exception
	{
		// a click notice registers the element without moving the focus
		view.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED, BUTTON);
		TestSupport.idle(100);
		assertFalse(provider.createAccessibilityNodeInfo(0).isAccessibilityFocused());

		hover(MotionEvent.ACTION_HOVER_ENTER, 50, 40);
		hover(MotionEvent.ACTION_HOVER_MOVE, 52, 40);
		hover(MotionEvent.ACTION_HOVER_EXIT, 52, 40);
		TestSupport.idle(50);
		assertEquals(Arrays.asList("nativeAccessibilityHover(100, Point(50, 40))"), Engine.calls("nativeAccessibilityHover"));
		assertTrue(provider.createAccessibilityNodeInfo(0).isAccessibilityFocused());
		assertEquals(Arrays.asList(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER,
				AccessibilityEvent.TYPE_VIEW_HOVER_EXIT), announced("OK button"));
	}

	@Test
	public void setTextGoesToTheEngineForWritableTextOnly() throws Exception
	{
		view.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED,
				BUTTON.replace("PUSHBUTTON", "TEXT").replace("okButton", "name"));
		view.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED,
				BUTTON.replace("100", "101").replace("PUSHBUTTON", "TEXT").replace("\"isReadOnly\":0", "\"isReadOnly\":1"));
		TestSupport.idle(100);
		Bundle text = new Bundle();
		text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "Kim");

		assertTrue(provider.performAction(0, AccessibilityNodeInfo.ACTION_SET_TEXT, text));
		assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_SET_TEXT, text));
		assertEquals(Arrays.asList("nativeSendAutomationMethodEvent(100, set_value, Kim)"), Engine.calls("nativeSendAutomationMethodEvent"));
		assertEquals("Kim", provider.createAccessibilityNodeInfo(0).getText().toString());
	}
}
