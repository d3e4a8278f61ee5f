package com.talrifen.component;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libtalrifen.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest
{
	private HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private TalrifenApplication app;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// the report exists only as the answer to the POSTed form, as a generated download does
		server.createContext("/report", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("X-Form"));
			if (exchange.getRequestMethod().equals("POST"))
			{
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
				reply(exchange, 200, "report for " + body);
			}
			else
			{
				reply(exchange, 405, "");
			}
		});
		server.createContext("/broken", exchange -> reply(exchange, 500, "failed"));
		server.start();
		TalrifenActivity activity = TestSupport.launch();
		app = activity.getTalrifenApplication();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void postDownloadSavesTheAnswerAndTellsTheEngine() throws Exception
	{
		String url = url("/report");
		app.fileUpDownload(url, "month=5", "X-Form: 1\r\n", null, null);

		assertEquals("nativeSendFileUpDownEvent(on_load, 0, " + url + ")", TestSupport.awaitCall("nativeSendFileUpDownEvent").get(0));
		// one request, the POST, named the file
		assertEquals(Collections.singletonList("POST month=5 1"), requests);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
		assertEquals("report for month=5", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void failedPostTellsTheEngineMinusOne() throws Exception
	{
		String url = url("/broken");
		app.fileUpDownload(url, "month=5", null, null, null);

		assertEquals("nativeSendFileUpDownEvent(on_load, -1, " + url + ")", TestSupport.awaitCall("nativeSendFileUpDownEvent").get(0));
		assertEquals(1, Engine.calls("nativeSendFileUpDownEvent").size());
	}

	@Test
	public void fileNameWithBarePercentIsKept() throws Exception
	{
		// a '%' without two hex digits after it, which percent-decoding can't read
		server.createContext("/percent", exchange -> {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"100%.txt\"");
			reply(exchange, 200, "done");
		});
		String url = url("/percent");
		app.fileUpDownload(url, "month=5", null, null, null);

		assertEquals("nativeSendFileUpDownEvent(on_load, 0, " + url + ")", TestSupport.awaitCall("nativeSendFileUpDownEvent").get(0));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "100%.txt");
		assertEquals("done", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}
}
