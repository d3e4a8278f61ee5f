package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	@Test
	public void browserViewsTheUrlFromTheDeviceApiAndFromExecBrowser() throws Exception
	{
		DeviceApi browser = DeviceApi.start("Browser");
		// the plugin runs on the calling (UI) thread
		browser.call("execBrowser", new JSONObject().put("url", "https://example.com/a"));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/a", view.getDataString());

		ReflectionHelpers.callInstanceMethod(browser.application(), "execBrowser",
				ClassParameter.from(String.class, "https://example.com/b"));
		view = shadowOf(browser.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/b", view.getDataString());
	}
}
