package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorTest
{
	@Test
	public void playVibratesThePatternAndStopCancelsIt() throws Exception
	{
		DeviceApi vibrator = DeviceApi.start("Vibrator");
		ShadowVibrator shadow = shadowOf((Vibrator) vibrator.activity.getSystemService(Context.VIBRATOR_SERVICE));

		vibrator.call("play", new JSONObject().put("turn", "3").put("delay", "200"));
		assertEquals("nativeSendDeviceEvent(obj1, _onplay, {})", DeviceApi.event(0));
		vibrator.call("stop", null);
		assertEquals("nativeSendDeviceEvent(obj1, _onstop, {})", DeviceApi.event(1));
		// three vibrations of 200 ms, 200 ms apart, played once, then cancelled
		assertArrayEquals(new long[] { 0, 200, 200, 200, 200, 200, 200 }, shadow.getPattern());
		assertEquals(-1, shadow.getRepeat());
		assertTrue(shadow.isCancelled());
	}
}
