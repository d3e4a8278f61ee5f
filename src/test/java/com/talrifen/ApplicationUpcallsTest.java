package com.talrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.component.FileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Pattern;

import libtalrifen.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * TalrifenApplication's download, clipboard, orientation and media store
 * upcalls, made on the platform thread as the engine makes them; a rotation while the activity
 * runs; file logging.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUpcallsTest
{
	private ActivityController<TalrifenActivity> controller;
	private TalrifenApplication app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	private void launch() throws Exception
	{
		controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		TestSupport.awaitCall("nativeLoadApplication");
		app = controller.get().getTalrifenApplication();
	}

	@Test
	public void downloadIsQueuedAndItsCompletionReported() throws Exception
	{
		launch();
		String url = serve("/files/r", "attachment; filename=\"report.pdf\"");
		assertEquals(true, upcall("fileUpDownload", new Class<?>[] { String.class, String.class, String.class, String.class, String.class },
				url, null, "X-Token: a:b", "http://referer/", "sid=1"));

		DownloadManager.Request request = complete(DownloadManager.STATUS_SUCCESSFUL);
		ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
		assertEquals(url, shadow.getUri().toString());
		assertEquals("report.pdf", shadow.getTitle().toString());
		assertTrue(shadow.getDestination().toString(), shadow.getDestination().toString().endsWith("/Download/report.pdf"));
		assertEquals(shadow.getRequestHeaders().toString(), 3, shadow.getRequestHeaders().size());
		assertTrue(shadow.getRequestHeaders().contains(Pair.create("Referer", "http://referer/")));
		assertTrue(shadow.getRequestHeaders().contains(Pair.create("Cookie", "sid=1")));
		assertEquals(List.of("nativeSendFileUpDownEvent(on_load, 0, " + url + ")"), Engine.calls("nativeSendFileUpDownEvent"));
	}

	@Test
	public void failedDownloadIsReportedAsMinusOne() throws Exception
	{
		launch();
		String url = serve("/files/gone.zip", null);
		upcall("fileUpDownload", new Class<?>[] { String.class, String.class, String.class, String.class, String.class }, url, null, null, null, null);
		assertEquals("gone.zip", Shadow.<ShadowDownloadManager.ShadowRequest>extract(complete(DownloadManager.STATUS_FAILED)).getTitle());
		assertEquals(List.of("nativeSendFileUpDownEvent(on_load, -1, " + url + ")"), Engine.calls("nativeSendFileUpDownEvent"));
	}

	/** The system's download ends with the status; its broadcast reaches the activity's receiver. */
	private DownloadManager.Request complete(int status) throws Exception
	{
		DownloadManager dm = (DownloadManager) app.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		long id = FileDownload.getInstance().getLastedId();
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		Shadow.<ShadowDownloadManager.ShadowRequest>extract(request).setStatus(status);
		controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestSupport.idle(50);
		return request;
	}

	private String serve(String path, final String disposition) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			if (disposition != null)
			{
				exchange.getResponseHeaders().add("Content-Disposition", disposition);
			}
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write("ok".getBytes(StandardCharsets.US_ASCII));
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void clipboardOrientationAndMediaStoreUpcalls() throws Exception
	{
		launch();
		upcall("setClipboard", new Class<?>[] { String.class }, "copied text");
		assertEquals("copied text", upcall("getClipboard", new Class<?>[0]));

		upcall("setOrientation", new Class<?>[] { int.class }, 3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());

		File photo = new File(app.getContext().getCacheDir(), "shot.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		ShadowContentResolver resolver = shadowOf(app.getContext().getContentResolver());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
		upcall("saveMediaStore", new Class<?>[] { String.class, int.class }, photo.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals("shot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertArrayEquals(new byte[] { 1, 2, 3 }, saved.toByteArray());
	}

	@Test
	public void rotationIsSentToTheEngine() throws Exception
	{
		launch();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestSupport.idle(50);
		assertEquals(List.of("nativeSendSystemEvent(_setOrientation, 3)"), Engine.calls("nativeSendSystemEvent"));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestSupport.idle(50);
		assertEquals("nativeSendSystemEvent(_setOrientation, 0)", Engine.calls("nativeSendSystemEvent").get(1));
	}

	@Test
	public void fileLoggingWritesTheDaysLogFile() throws Exception
	{
		Talrifen.getInstance(RuntimeEnvironment.getApplication()).getConfig().getApplicationConfig().setFileLogging(true);
		launch();
		Context context = app.getContext();
		File cache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir();
		File log = new File(cache, "logs/" + new SimpleDateFormat("yyyy_MM_dd").format(ShadowSystem.currentTimeMillis()) + ".txt");
		// the runtime's own log lines, as logcat gets them (under Robolectric the caller's tag reads "Log"),
		// written by the log's own thread
		Pattern resumed = Pattern.compile("^[-0-9]+ [:.0-9]+ \\d+-\\d+ E/\\w+: TalrifenActivity onResume\\(\\)$", Pattern.MULTILINE);
		String text = "";
		for (long end = System.currentTimeMillis() + 5000; !resumed.matcher(text).find() && System.currentTimeMillis() < end; TestSupport.idle(10))
		{
			text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(text, text.startsWith("-----start log <"));
		assertTrue(text, resumed.matcher(text).find());
	}

	/** Makes a TalrifenApplication upcall on the platform thread and runs the main looper until it returns. */
	private Object upcall(final String method, final Class<?>[] types, final Object... args) throws Exception
	{
		return TestSupport.result(TestSupport.onPlatformThread(() -> {
			Method m = TalrifenApplication.class.getDeclaredMethod(method, types);
			m.setAccessible(true);
			return m.invoke(app, args);
		}));
	}
}
