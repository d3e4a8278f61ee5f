package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Sound (playback) and AudioRecorder, both AudioHandler, on the device's decoder and microphone (host.Device). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	private static final String PLAY = ",\"params\":{\"repeatcount\":\"1\",\"repeatstartpos\":\"-1\",\"repeatstoppos\":\"-1\","
			+ "\"playingeventtime\":\"0\",\"intervaltimestate\":\"1\"}}";

	private TalrifenActivity activity;
	private File project;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
		DeviceApi.grant(activity, Manifest.permission.RECORD_AUDIO);
		project = new File(activity.getTalrifenApplication().getResourceManager().getLocalProjectPath());
		project.mkdirs();
	}

	@Test
	public void soundLoadsPlaysAndStops() throws Exception
	{
		write("song.mp3");
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"load\",\"params\":{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}}");
		JSONObject load = event("snd, _onload");
		assertEquals("%USERAPP%song.mp3", load.getString("url"));
		assertEquals(2000, load.getLong("playtime"));
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"play\"" + PLAY);
		assertEquals(1, event("snd, _onplay").getInt("reason"));
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"stop\"}");
		assertEquals(5, event("snd, _onstop").getInt("reason"));

		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"load\",\"params\":{\"target\":\"none.mp3\",\"EnvironmentPath\":\"1\"}}");
		JSONObject missing = event("snd, _onerror");
		assertEquals("1001", missing.getString("errorcode"));
		assertEquals("%USERAPP%none.mp3", missing.getString("url"));
	}

	@Test
	public void playbackErrorIsSent() throws Exception
	{
		// a clip the decoder fails on half a second in
		MediaInfo media = new MediaInfo(2000, 0);
		media.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(write("song.mp3").getPath()), media);
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"load\",\"params\":{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}}");
		event("snd, _onload");
		exec(activity, "{\"id\":\"snd\",\"div\":\"Sound\",\"method\":\"play\"" + PLAY);
		JSONObject error = event("snd, _onerror");
		assertEquals(1, error.getInt("errorcode"));
		assertEquals(-1004, error.getInt("errormsg"));
		// playback then ends
		assertEquals(4, event("snd, _onstop").getInt("reason"));
		// so does a playback that repeats without end
		exec(activity, "{\"id\":\"rep\",\"div\":\"Sound\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"rep\",\"div\":\"Sound\",\"method\":\"load\",\"params\":{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}}");
		event("rep, _onload");
		exec(activity, "{\"id\":\"rep\",\"div\":\"Sound\",\"method\":\"play\"" + PLAY.replace("\"repeatcount\":\"1\"", "\"repeatcount\":\"0\""));
		event("rep, _onerror");
		assertEquals(4, event("rep, _onstop").getInt("reason"));
	}

	@Test
	public void recorderRecordsAndStopsWithTheFile() throws Exception
	{
		exec(activity, "{\"id\":\"rec\",\"div\":\"AudioRecorder\",\"method\":\"constructor\"}");
		exec(activity, "{\"id\":\"rec\",\"div\":\"AudioRecorder\",\"method\":\"recordingStart\",\"params\":{\"audiofile\":\"memo.wav\","
				+ "\"samplerate\":\"16000\",\"channelconfig\":\"1\",\"audioFormat\":\"MP3\",\"EnvironmentPath\":\"1\","
				+ "\"intervaltimestate\":\"0\",\"playingeventtime\":\"100\"}}");
		event("rec, _onrecording, {\"url\":\"%USERAPP%memo.mp3\",\"reason\":1");
		// the elapsed time is reported as it goes
		event("rec, _onrecording, {\"url\":\"%USERAPP%memo.mp3\",\"reason\":3");
		exec(activity, "{\"id\":\"rec\",\"div\":\"AudioRecorder\",\"method\":\"recordingStop\"}");
		// the recording's own length, as the player reads it from the file
		long length = event("rec, _onrecording, {\"url\":\"%USERAPP%memo.mp3\",\"reason\":4").getLong("curtime");
		assertTrue(length > 0);
		JSONObject stop = event("rec, _onstop");
		assertEquals(5, stop.getInt("reason"));
		assertEquals("%USERAPP%memo.mp3", stop.getString("url"));
		assertEquals(length, stop.getLong("curtime"));
	}

	/** A two second clip (see host.Device) in the project's folder. */
	private File write(String name) throws Exception
	{
		File file = new File(project, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[32000]);
		}
		return file;
	}
}
