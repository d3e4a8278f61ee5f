package com.talrifen.deviceAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Re-sends each received SMS as the "<package>.SMS_RECEIVED" broadcast, with the extras
 * "phonenumber" and "mmsg", that SmsHandler's recvStart waits for.
 */
public class SmsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		StringBuilder message = new StringBuilder();
		String phoneNumber = null;
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent))
		{
			phoneNumber = sms.getOriginatingAddress();
			message.append(sms.getMessageBody());
		}
		Intent received = new Intent(context.getPackageName() + ".SMS_RECEIVED");
		received.setPackage(context.getPackageName());
		received.putExtra("phonenumber", phoneNumber);
		received.putExtra("mmsg", message.toString());
		context.sendBroadcast(received);
	}
}
