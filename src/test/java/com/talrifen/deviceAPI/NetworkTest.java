package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.TestSupport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	@Test
	public void isReachableAnswersForAServerAndForAClosedPort() throws Exception
	{
		DeviceApi network = DeviceApi.start("Network");
		ConnectivityManager connectivity = (ConnectivityManager) network.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// on Wi-Fi
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closed = socket.getLocalPort();
		}
		try
		{
			network.call("isReachable", new JSONObject().put("url", "127.0.0.1:" + server.getAddress().getPort() + "/"));
			String success = DeviceApi.event(0);
			assertTrue(success, success.startsWith("nativeSendDeviceEvent(obj1, _onrecvsuccess, {\"timestamp\":"));
			assertTrue(success, success.endsWith("\"availabletype\":2})"));

			network.call("isReachable", new JSONObject().put("url", "http://127.0.0.1:" + closed + "/"));
			assertEquals("nativeSendDeviceEvent(obj1, _onrecverror, {\"errorcode\":\"6001\",\"errormsg\":\"Not Reachable\"})",
					DeviceApi.event(1));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void watchReportsTheConnectionTypeUntilStopped() throws Exception
	{
		DeviceApi network = DeviceApi.start("Network");
		network.call("watchStart", new JSONObject().put("target", "50"));
		String first = DeviceApi.event(0);
		assertTrue(first, first.startsWith("nativeSendDeviceEvent(obj1, _onrecvsuccess, {\"availabletype\":1,\"timestamp\":"));
		DeviceApi.awaitEvents(2);

		// stopped: no report within 200 ms (four periods) once the stop has run
		network.call("watchStop", null);
		int stopped;
		int windows = 0;
		do
		{
			stopped = DeviceApi.events().size();
			TestSupport.idle(200);
		}
		while (DeviceApi.events().size() != stopped && ++windows < 10);
		assertEquals(stopped, DeviceApi.events().size());
	}
}
