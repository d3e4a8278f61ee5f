package com.talrifen.plugin;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.view.TalrifenLayout;

import host.Start;
import libtalrifen.ShadowTalrifenElementUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * hide, show and updatePosition of the web view, video player and map plugin views, as the engine
 * calls them through TalrifenPluginUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginVisibilityTest
{
	@Test
	public void hideShowAndUpdatePosition() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		TalrifenLayout layout = Start.layout(activity);

		long handle = 20;
		for (String name : new String[] { "WebView", "VideoPlayer", "GoogleMap" })
		{
			TalrifenPluginView plugin = layout.createPluginView(name, ++handle, 0L, new Rect(0, 0, 100, 100), null);
			View view = (View) plugin;

			TalrifenPluginUtils.hideView(plugin, true);
			assertEquals(name, View.INVISIBLE, view.getVisibility());
			TalrifenPluginUtils.showView(plugin, true);
			assertEquals(name, View.VISIBLE, view.getVisibility());

			ShadowTalrifenElementUtils.place(handle, new Rect(30, 40, 230, 140));
			TalrifenPluginUtils.updatePosition(plugin, true);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			assertEquals(name, new Rect(30, 40, 230, 140), new Rect(params.leftMargin, params.topMargin,
					params.leftMargin + params.width, params.topMargin + params.height));
			assertEquals(name, View.VISIBLE, view.getVisibility());

			// the element has no visible bounds (scrolled away): hidden
			ShadowTalrifenElementUtils.place(handle, new Rect());
			TalrifenPluginUtils.updatePosition(plugin, true);
			assertEquals(name, View.INVISIBLE, view.getVisibility());

			// in view again: shown
			ShadowTalrifenElementUtils.place(handle, new Rect(30, 40, 230, 140));
			TalrifenPluginUtils.updatePosition(plugin, true);
			assertEquals(name, View.VISIBLE, view.getVisibility());
		}
	}
}
