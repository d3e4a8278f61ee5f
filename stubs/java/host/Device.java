package host;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's hardware that Robolectric lacks, for the start and the tests: an
 * accelerometer, a media decoder (a clip lasts as long as its bytes take at 128 kbit/s; a file it
 * can't find is unknown to it), a microphone that fills a recording at that rate
 * (ShadowMicrophoneRecorder), and the world its receivers pick up: a GPS fix and an accelerometer
 * reading, which the start's device lines and the tests give.
 */
public final class Device
{
	/** Bytes a millisecond of sound takes at 128 kbit/s. */
	static final int BYTES_PER_MS = 16;
	private static final String DESCRIPTOR = "fd:";

	private Device()
	{
	}

	static void install(Application application)
	{
		shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// a player opened on a file descriptor knows the length of what it reads
		DataSource.setFileDescriptorTransform((descriptor, offset) -> {
			try
			{
				return DESCRIPTOR + (new FileInputStream(descriptor).getChannel().size() - offset);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(Device::decode);
	}

	private static MediaInfo decode(DataSource source)
	{
		String name = ReflectionHelpers.getField(source, "dataSource");
		long bytes = name.startsWith(DESCRIPTOR) ? Long.parseLong(name.substring(DESCRIPTOR.length())) : new File(name).length();
		return bytes == 0 ? null : new MediaInfo((int) (bytes / BYTES_PER_MS), 0);
	}

	/** A GPS fix at the place, now. */
	public static void location(double latitude, double longitude)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** An accelerometer reading, in m/s² along the device's axes. */
	public static void acceleration(float x, float y, float z)
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z })
				.setTimestamp(System.nanoTime()).build());
	}
}
