package com.talrifen.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import host.Start;
import libtalrifen.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine creates a "WebView" plugin view and drives it through TalrifenPluginUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
	@Test
	public void navigateShowsThePageAndReportsItsEvents() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		TalrifenLayout layout = Start.layout(activity);

		TalrifenPluginView plugin = layout.createPluginView("WebView", 7L, 0L, new Rect(10, 20, 210, 120), null);
		assertTrue(plugin instanceof TalrifenWebView);
		// shown in the main window, at the element's place
		assertSame(plugin, TalrifenWindowManager.getInstance().getWindow(7L));
		assertEquals(10, ((FrameLayout.LayoutParams) ((TalrifenWebView) plugin).getLayoutParams()).leftMargin);
		WebView webView = ReflectionHelpers.getField(plugin, "webView");

		// each page loads (the web renderer's stand-in finishes it), and going back or forward loads one again
		String a = "http://127.0.0.1/a.html";
		String b = "http://127.0.0.1/b.html";
		String[] pages = { a, b, a, b };
		assertEquals("true", TalrifenPluginUtils.callMethod(plugin, "Navigate", a, true));
		assertEquals("true", TalrifenPluginUtils.callMethod(plugin, "Navigate", b, true));
		assertEquals("true", TalrifenPluginUtils.callMethod(plugin, "GoBack", "", true));
		assertEquals("true", TalrifenPluginUtils.callMethod(plugin, "GoForward", "", true));
		assertTrue(TestSupport.until(() -> Engine.calls("nativeSendWrapperDeviceEvent").size() == pages.length));
		for (int i = 0; i < pages.length; i++)
		{
			assertEquals("nativeSendWrapperEvent(7, _on_plugin_event, DocumentComplete, " + pages[i] + ")",
					Engine.calls("nativeSendWrapperEvent").get(i));
			assertEquals("nativeSendWrapperDeviceEvent(LocationURL, " + pages[i] + ")",
					Engine.calls("nativeSendWrapperDeviceEvent").get(i));
		}

		// the page's script calls talrifen.fireUserNotify
		Object bridge = shadowOf(webView).getJavascriptInterface("talrifen");
		ReflectionHelpers.callInstanceMethod(bridge, "fireUserNotify", ReflectionHelpers.ClassParameter.from(String.class, "{\"a\":1}"));
		assertEquals("nativeSendWrapperEvent(7, _on_plugin_event, UserNotify, {\"a\":1})",
				Engine.calls("nativeSendWrapperEvent").get(pages.length));
	}

	@Test
	public void emptyScriptResultReturnsEmpty() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		TalrifenLayout layout = Start.layout(activity);
		TalrifenPluginView plugin = layout.createPluginView("WebView", 7L, 0L, new Rect(10, 20, 210, 120), null);
		ShadowWebView webView = shadowOf((WebView) ReflectionHelpers.getField(plugin, "webView"));

		TestSupport.Upcall navigate = TestSupport.onPlatformThread(
				() -> TalrifenPluginUtils.callMethod(plugin, "Navigate", "javascript:document.title", false));
		assertTrue(TestSupport.until(() -> webView.getLastEvaluatedJavascriptCallback() != null));
		// the renderer reports an empty string result as ""
		webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
		assertEquals("", TestSupport.result(navigate));
	}
}
