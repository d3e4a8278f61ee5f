package host;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Telephony;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.TimeZone;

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
 * reading, which the start's device lines and the tests give, and a received SMS, which the
 * device stores in its inbox and broadcasts as the radio's PDU.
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

	/** An SMS received from the number: stored in the SMS store's inbox, then broadcast as SMS_RECEIVED. */
	public static Uri sms(String number, String text)
	{
		Application application = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", text);
		values.put("date", now);
		Uri stored = application.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		application.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { deliverPdu(number, text, now) }).putExtra("format", "3gpp"));
		return stored;
	}

	/** A GSM SMS-DELIVER PDU of 7-bit text from the number (international when it starts with +), sent at the time. */
	private static byte[] deliverPdu(String number, String text, long time)
	{
		String digits = number.replace("+", "");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(digits.length());
		pdu.write(number.startsWith("+") ? 0x91 : 0x81); // international or unknown numbering
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
		{
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit default alphabet
		// the service centre's time stamp, UTC: two swapped decimal digits each of year to second, then zone 0
		Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sent.setTimeInMillis(time);
		int[] fields = { sent.get(Calendar.YEAR) % 100, sent.get(Calendar.MONTH) + 1, sent.get(Calendar.DAY_OF_MONTH),
				sent.get(Calendar.HOUR_OF_DAY), sent.get(Calendar.MINUTE), sent.get(Calendar.SECOND), 0 };
		for (int field : fields)
		{
			pdu.write(field % 10 << 4 | field / 10);
		}
		try
		{
			byte[] packed = GsmAlphabet.stringToGsm7BitPacked(text); // length in septets, then the text
			pdu.write(packed, 0, packed.length);
		}
		catch (EncodeException e)
		{
			throw new IllegalArgumentException(e);
		}
		return pdu.toByteArray();
	}
}
