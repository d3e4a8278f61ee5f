package com.talrifen.util;

import android.content.Context;

/**
 * Tells whether the device has a network that is connected or connecting.
 */
public class ConnectionDetector
{
	private Context context;

	public ConnectionDetector(Context context)
	{
		this.context = context;
	}

	public boolean isConnectingToInternet()
	{
		return NetworkUtils.isConnected(context, true);
	}
}
