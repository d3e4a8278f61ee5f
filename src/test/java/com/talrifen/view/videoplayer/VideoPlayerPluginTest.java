package com.talrifen.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.view.TalrifenLayout;

import host.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine creates a "VideoPlayer" plugin view, sets its properties and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest
{
	private static final String URL = "http://127.0.0.1/video.mp4";

	private TalrifenPluginView plugin;
	private TalrifenMediaPlayer player;
	private DataSource video;

	@Before
	public void setUp() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		video = DataSource.toDataSource(activity, Uri.parse(URL));
		ShadowMediaPlayer.addMediaInfo(video, new MediaInfo(60000, 100));
		TalrifenLayout layout = Start.layout(activity);
		plugin = layout.createPluginView("VideoPlayer", 11L, 0L, new Rect(0, 0, 320, 180), null);
		player = (TalrifenMediaPlayer) ((TalrifenVideoView) plugin).getChildAt(0);
		// the view is on screen: Android creates its surface
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
		{
			callback.surfaceCreated(holder);
		}
	}

	/** Runs the main looper until the player reaches the state (the media is prepared). */
	private void awaitState(int state) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (player.getCurrentState() != state && System.currentTimeMillis() < end)
		{
			TestSupport.idle(20);
		}
		assertEquals(state, player.getCurrentState());
	}

	private MediaPlayer mediaPlayer()
	{
		return ReflectionHelpers.getField(player, "mMediaPlayer");
	}

	@Test
	public void urlThenPlayPlaysTheVideo() throws Exception
	{
		TalrifenPluginUtils.setProperty(plugin, "url", URL, true);
		awaitState(2);

		assertEquals("true", TalrifenPluginUtils.callMethod(plugin, "play", "", true));
		assertEquals(3, player.getCurrentState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).getState());
		assertEquals(video, shadowOf(mediaPlayer()).getDataSource());

		TalrifenPluginUtils.setProperty(plugin, "volume", "0.5", true);
		assertEquals(0.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);
		assertEquals(0.5f, shadowOf(mediaPlayer()).getRightVolume(), 0f);
	}

	@Test
	public void anUnknownPropertyLeavesTheUrl() throws Exception
	{
		TalrifenPluginUtils.setProperty(plugin, "url", URL, true);
		awaitState(2);
		TalrifenPluginUtils.callMethod(plugin, "stop", "", true);
		assertEquals(0, player.getCurrentState());

		TalrifenPluginUtils.setProperty(plugin, "poster", "poster.png", true);
		// play from idle loads the url again and starts once prepared
		TalrifenPluginUtils.callMethod(plugin, "play", "", true);
		awaitState(3);
		assertEquals(video, shadowOf(mediaPlayer()).getDataSource());
	}
}
