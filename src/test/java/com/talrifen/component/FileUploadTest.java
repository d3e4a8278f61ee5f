package com.talrifen.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest
{
	private TalrifenActivity activity;

	@Before
	public void setUp() throws Exception
	{
		activity = TestSupport.launch();
	}

	@Test
	public void chosenFileReachesTheEngine() throws Exception
	{
		File chosen = new File(activity.getFilesDir(), "form.pdf");
		chosen.createNewFile();

		activity.getTalrifenApplication().findClick(false);
		IntentForResult chooser = awaitChooser(shadowOf(activity));
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

		String paths = new JSONArray().put(chosen.getPath()).toString();
		assertEquals("nativeSendFileUpDownEvent(on_select, 0, " + paths + ")", TestSupport.awaitCall("nativeSendFileUpDownEvent").get(0));
	}

	@Test
	public void cancelledChooserReportsNoFile() throws Exception
	{
		activity.getTalrifenApplication().findClick(true);
		IntentForResult chooser = awaitChooser(shadowOf(activity));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

		assertEquals("nativeSendFileUpDownEvent(on_select, -1, [])", TestSupport.awaitCall("nativeSendFileUpDownEvent").get(0));
	}

	/** Runs the main looper until the activity has started the chooser with the upload request code. */
	private static IntentForResult awaitChooser(ShadowActivity shadowActivity) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		IntentForResult started = shadowActivity.getNextStartedActivityForResult();
		while (started == null && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
			started = shadowActivity.getNextStartedActivityForResult();
		}
		assertNotNull("no chooser was started", started);
		assertEquals(1006, started.requestCode);
		return started;
	}
}
