package host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's microphone behind MediaRecorder (see {@link Device}): a recording
 * holds, once stopped, as many bytes as the time it ran takes at the decoder's rate, in silence.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder
{
	private long started;

	@Override
	@Implementation
	protected void start()
	{
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop()
	{
		super.stop();
		try (FileOutputStream out = new FileOutputStream(getOutputPath()))
		{
			out.write(new byte[(int) (SystemClock.uptimeMillis() - started) * Device.BYTES_PER_MS]);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
