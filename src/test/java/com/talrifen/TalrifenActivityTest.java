package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import host.Start;
import libtalrifen.Engine;
import libtalrifen.ShadowTalrifenApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalrifenActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	public void launchStartsTheEngineAndLoadsTheApplication() throws Exception
	{
		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		TalrifenActivity activity = controller.get();
		TalrifenLayout layout = Start.layout(activity);
		assertNotNull(layout);
		// the splash is shown over the main view until the application has loaded
		assertTrue(layout.getChildCount() > 1);

		TestSupport.awaitCall("nativeLoadApplication");
		TestSupport.idle(200);
		String key = activity.getTalrifenApplication().getKey();
		assertEquals("Talrifen", key);
		for (String call : new String[] { "nativeSetup", "nativeStart", "nativeNewPlatformGlobal", "nativeSetActivity", "nativeSetLayout" })
		{
			assertEquals(call, 1, Engine.calls(call).size());
		}
		String init = Engine.calls("nativeInitializeApplication").get(0);
		assertTrue(init, init.startsWith("nativeInitializeApplication(Talrifen, -K \"Talrifen\" -S \"file://"));
		assertTrue(init, init.contains("/files/Talrifen/start.json\""));
		assertTrue(activity.getTalrifenApplication().isInitialized());
		// the engine's main window is the layout's main view
		assertSame(layout.getMainView(), TalrifenWindowManager.getInstance().getWindow(ShadowTalrifenApplication.MAIN_WINDOW_HANDLE));

		controller.pause();
		assertEquals(1, Engine.calls("pausePlatform").size());
		controller.resume();
		assertEquals(2, Engine.calls("resumePlatform").size());
	}

	@Test
	public void configThemeStylesTheWindow() throws Exception
	{
		Talrifen.getInstance(RuntimeEnvironment.getApplication()).getConfig().getApplicationConfig().setTheme(TalrifenConfig.APPLICATION_THEME_LIGHT);
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		TestSupport.awaitCall("nativeLoadApplication");
		Resources.Theme light = activity.getResources().newTheme();
		light.applyStyle(android.R.style.Theme_Material_Light, true);
		TypedValue background = new TypedValue();
		light.resolveAttribute(android.R.attr.windowBackground, background, true);
		assertEquals(background.data, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
	}
}
