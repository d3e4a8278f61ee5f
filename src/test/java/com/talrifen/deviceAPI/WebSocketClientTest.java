package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApi.event;
import static com.talrifen.deviceAPI.DeviceApi.exec;
import static org.junit.Assert.assertEquals;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebSocketClient against an echo server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest
{
	@Test
	public void opensEchoesAndCloses() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread echo = new Thread(() -> echo(server));
			echo.start();
			exec(activity, "{\"id\":\"ws\",\"div\":\"WebSocketClient\",\"method\":\"constructor\",\"params\":{\"url\":\"ws://127.0.0.1:"
					+ server.getLocalPort() + "/echo\",\"protocol\":[\"\"]}}");
			event("ws, _onsuccess, {\"eventid\":\"onopen\"");
			exec(activity, "{\"id\":\"ws\",\"div\":\"WebSocketClient\",\"method\":\"send\",\"params\":{\"message\":\"hello\",\"binaryType\":\"string\"}}");
			assertEquals("hello", event("ws, _onsuccess, {\"eventid\":\"onmessage\"").getString("data"));
			exec(activity, "{\"id\":\"ws\",\"div\":\"WebSocketClient\",\"method\":\"close\",\"params\":{\"code\":1000,\"reason\":\"bye\"}}");
			JSONObject close = event("ws, _onsuccess, {\"eventid\":\"onclose\"");
			assertEquals(1000, close.getInt("code"));
			assertEquals("bye", close.getString("reason"));
			echo.join(5000);
		}
	}

	@Test
	public void constructorWithoutProtocolsSendsAnError() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		exec(activity, "{\"id\":\"ws\",\"div\":\"WebSocketClient\",\"method\":\"constructor\",\"params\":{\"url\":\"ws://127.0.0.1:9/echo\"}}");
		assertEquals(-1, event("ws, _onerror, {\"eventid\":\"onerror\"").getInt("code"));
	}

	/** RFC 6455 server side for one client: the handshake, then each text or close frame sent back unmasked. */
	private static void echo(ServerSocket server)
	{
		try (Socket socket = server.accept())
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			StringBuilder request = new StringBuilder();
			while (request.indexOf("\r\n\r\n") < 0)
			{
				request.append((char) in.read());
			}
			Matcher key = Pattern.compile("Sec-WebSocket-Key: *(\\S+)", Pattern.CASE_INSENSITIVE).matcher(request);
			key.find();
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
					(key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
					+ Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			int opcode;
			do
			{
				opcode = in.readUnsignedByte() & 0x0f;
				int length = in.readUnsignedByte() & 0x7f; // short client frames, masked
				byte[] mask = new byte[4];
				in.readFully(mask);
				byte[] payload = new byte[length];
				in.readFully(payload);
				for (int i = 0; i < length; i++)
				{
					payload[i] ^= mask[i % 4];
				}
				out.write(new byte[] { (byte) (0x80 | opcode), (byte) length });
				out.write(payload);
			}
			while (opcode != 8);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
