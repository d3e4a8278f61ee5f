package com.talrifen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Network helpers: TLS 1.2 for HTTPS connections, the proxy for a URI and the connection state.
 */
public class NetworkUtils
{
	/**
	 * Where the platform's default SSL context does not enable TLSv1.2 (Android 4.1 to 5.1), a
	 * TLSv1.2 context becomes the default socket factory of HttpsURLConnection. Elsewhere, a
	 * plain JVM included, nothing changes. Only javax.net.ssl is used.
	 */
	public static void setTLSProtocols()
	{
		try
		{
			SSLContext defaultContext = SSLContext.getDefault();
			if (Arrays.asList(defaultContext.getDefaultSSLParameters().getProtocols()).contains("TLSv1.2"))
			{
				return;
			}
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch (NoSuchAlgorithmException | KeyManagementException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asks the default ProxySelector about scheme://host:port (spec, the whole URL, is not
	 * needed for that). Returns the first proxy as "host:port", or "" for a direct connection.
	 */
	public static String getProxyForURI(String spec, String scheme, String host, int port)
	{
		try
		{
			URI uri = new URI(scheme, null, host, port, null, null, null);
			for (Proxy proxy : ProxySelector.getDefault().select(uri))
			{
				if (proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress)
				{
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					return address.getHostString() + ":" + address.getPort();
				}
			}
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Whether the active network is connected; with orConnecting a network still connecting
	 * counts too.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context, boolean orConnecting)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
		{
			return false;
		}
		return orConnecting ? netInfo.isConnectedOrConnecting() : netInfo.isConnected();
	}
}
