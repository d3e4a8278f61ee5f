package com.talrifen.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.view.TalrifenView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Start;
import libtalrifen.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The engine's caret and selection notices show the handles; the clipboard menu sends its commands. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMenuTest
{
	private TalrifenActivity activity;
	private TalrifenView view;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		TestSupport.idle(300);
		view = Start.layout(activity).getMainView();
		Engine.clear();
	}

	/** The menu shown last (it opens 500 ms after it is asked for) and the titles of its items. */
	private PopupWindow menu(List<String> titles) throws Exception
	{
		TestSupport.idle(600);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
		{
			titles.add(((TextView) items.getChildAt(i)).getText().toString());
		}
		return popup;
	}

	private static List<String> calls(String... methods)
	{
		List<String> found = new ArrayList<>();
		for (String call : Engine.calls())
		{
			for (String method : methods)
			{
				if (call.startsWith(method + "("))
				{
					found.add(call);
				}
			}
		}
		return found;
	}

	private static void choose(PopupWindow popup, List<String> titles, String title)
	{
		((ViewGroup) popup.getContentView()).getChildAt(titles.indexOf(title)).performClick();
	}

	@Test
	public void selectionShowsHandlesAndMenuCopies() throws Exception
	{
		// the engine asks for the keypad; the device's keypad then covers the lower 200 px (here
		// the visible display frame is the display's size)
		view.showSoftInputKeypad(true, 0, 0);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(view.getRootView().getHeight() - 200);
		TestSupport.idle(200);

		view.caretInfoNotification(100, 150, 30, false);
		TestSupport.idle(100);
		View center = view.getSelectionHandleCenter();
		assertEquals(View.VISIBLE, center.getVisibility());
		assertEquals(150, center.getTop());
		assertEquals(100 - center.getWidth() / 2, center.getLeft());

		view.selectionInfoNotification(50, 150, 200, 150, 30, false);
		List<String> titles = new ArrayList<>();
		PopupWindow popup = menu(titles);
		assertEquals(View.GONE, center.getVisibility());
		assertEquals(View.VISIBLE, view.getSelectionHandleLeft().getVisibility());
		assertEquals(View.VISIBLE, view.getSelectionHandleRight().getVisibility());
		assertEquals(150, view.getSelectionHandleRight().getTop());
		// nothing to paste yet
		assertEquals(Arrays.asList("Copy", "Cut", "Select all"), titles);

		choose(popup, titles, "Copy");
		TestSupport.idle(50);
		assertEquals(Arrays.asList("sendOnCommand(40005, 0)", "nativeCancelSelectionText()"), calls("sendOnCommand", "nativeCancelSelectionText"));
		assertFalse(popup.isShowing());
		assertFalse(view.isVisibleClipboard());
	}

	@Test
	public void menuChoicesSendTheirCommands() throws Exception
	{
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "pasted"));
		String[][] choices = { { "Cut", "sendOnCommand(40004, 0)" }, { "Paste", "sendOnCommand(40006, 0)" },
				{ "Select all", "sendOnCommand(40008, 0)" } };
		for (String[] choice : choices)
		{
			Engine.clear();
			view.showClipboard(true, false);
			List<String> titles = new ArrayList<>();
			PopupWindow popup = menu(titles);
			assertEquals(Arrays.asList("Copy", "Cut", "Paste", "Select all"), titles);
			choose(popup, titles, choice[0]);
			TestSupport.idle(50);
			assertEquals(Arrays.asList(choice[1]), calls("sendOnCommand", "nativeCancelSelectionText"));
		}

		// a password field offers neither copy nor cut
		view.showClipboard(true, true);
		List<String> titles = new ArrayList<>();
		menu(titles);
		assertEquals(Arrays.asList("Paste", "Select all"), titles);
	}
}
