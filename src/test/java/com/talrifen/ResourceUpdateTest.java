package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.UpdatorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The updater, started as an app starts it with its bootstrap URL, against a
 * bootstrap JSON and archives served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest
{
	private HttpServer server;
	private String base;
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = served.get(path);
			exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("talrifen.bootstrap", base + "bootstrap.json");
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		System.clearProperty("talrifen.bootstrap");
	}

	@Test
	public void firstUpdateUnpacksTheArchiveAndStartsTheRuntime() throws Exception
	{
		serveBootstrap("{\"type\":\"File\",\"file\":\"app.zip\",\"targetpath\":\"\",\"version\":\"1\"}");
		served.put("/app.zip", zip("main.xadl.js", "app", "Include_Files.txt", "main.xadl.js,main.xadl.js"));

		Intent intent = awaitStarted(Robolectric.buildActivity(UpdatorApp.class).setup().get());

		assertEquals(TalrifenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Talrifen", intent.getStringExtra("KeyName"));
		assertEquals(base + "bootstrap.json", intent.getStringExtra("BootstrapURL"));
		for (String extra : new String[] { "StartupURL", "ProjectURL", "StartupFilename" })
		{
			assertTrue(extra, intent.hasExtra(extra));
		}
		File project = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Talrifen");
		assertEquals("app", read(new File(project, "main.xadl.js")));
		assertEquals(new String(served.get("/bootstrap.json"), StandardCharsets.UTF_8), read(new File(project, "start.json")));
		assertTrue(read(new File(project, "ArchiveInfo.xml")).contains("file=\"app.zip\" targetpath=\"\" version=\"1\""));
		assertTrue(read(new File(project, "archivefiles.js")).contains("talrifen._addLocalCacheUrl(\"main.xadl.js\");"));
		TalrifenResourceManager.Resource resource = Talrifen.getInstance().getResourceManager().parseResource(new File(project, "resource.xml"));
		assertEquals("main.xadl.js", resource.getAppFiles().get("app.zip").get("main.xadl.js").getTalrifenResourceName());

		// the runtime the updater started reads the unpacked project
		Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
		String init = TestSupport.awaitCall("nativeInitializeApplication").get(0);
		assertTrue(init, init.contains("-S \"file://" + project.getAbsolutePath() + "/start.json\""));
	}

	@Test
	public void laterRunsDownloadOnlyWhatChanged() throws Exception
	{
		serveBootstrap("{\"type\":\"File\",\"file\":\"a.zip\",\"version\":\"1\"},{\"type\":\"File\",\"file\":\"b.zip\",\"version\":\"1\"}");
		served.put("/a.zip", zip("a.js", "a", "Include_Files.txt", "a::form,a.js"));
		served.put("/b.zip", zip("b.js", "b1", "Include_Files.txt", "b::form,b.js"));
		awaitStarted(Robolectric.buildActivity(UpdatorApp.class).setup().get());
		// as the runtime records once the application has loaded (TalrifenApplication.onLoaded)
		Talrifen.getInstance().setFirstRun();

		// b is newer: the user is asked, then only b is downloaded
		serveBootstrap("{\"type\":\"File\",\"file\":\"a.zip\",\"version\":\"1\"},{\"type\":\"File\",\"file\":\"b.zip\",\"version\":\"1.1\"}");
		served.put("/b.zip", zip("b.js", "b2", "Include_Files.txt", "b::form,b.js"));
		Activity updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		clickOk(awaitAlert("needupdate"));
		awaitStarted(updator);
		assertEquals(1, requests.get("/a.zip").get());
		assertEquals(2, requests.get("/b.zip").get());
		File project = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Talrifen");
		assertEquals("b2", read(new File(project, "b.js")));
		// resource.xml of the first update was read back: a's files are still listed
		String files = read(new File(project, "archivefiles.js"));
		assertTrue(files, files.contains("\"a::form\"") && files.contains("\"b::form\""));

		// nothing changed: the runtime starts without asking or downloading
		awaitStarted(Robolectric.buildActivity(UpdatorApp.class).setup().get());
		assertNull(shownAlert());
		assertEquals(3, requests.get("/bootstrap.json").get());
		assertEquals(1, requests.get("/a.zip").get());
		assertEquals(2, requests.get("/b.zip").get());
	}

	@Test
	public void serverErrorsEndInTheFailureDialog() throws Exception
	{
		// no bootstrap
		Activity updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		clickOk(awaitAlert("loadingFail"));
		assertTrue(updator.isFinishing());

		// a bootstrap whose archive is missing
		serveBootstrap("{\"type\":\"File\",\"file\":\"app.zip\",\"version\":\"1\"}");
		updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		clickOk(awaitAlert("loadingFail"));
		assertEquals(1, requests.get("/app.zip").get());
		assertNull(shadowOf(updator).getNextStartedActivity());

		// an archive that is not a zip
		served.put("/app.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
		updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		awaitAlert("loadingFail");
		assertEquals(2, requests.get("/app.zip").get());
		assertNull(shadowOf(updator).getNextStartedActivity());
	}

	@Test
	public void restartFlagAsksToCloseAfterAnUpdate() throws Exception
	{
		Talrifen talrifen = Talrifen.createInstance(RuntimeEnvironment.getApplication());
		talrifen.loadConfig(new ByteArrayInputStream("<talrifen-config><updator restart=\"true\"/></talrifen-config>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(talrifen.getConfig().getUpdatorConfig().isRestart());
		talrifen.setFirstRun();
		serveBootstrap("{\"type\":\"File\",\"file\":\"app.zip\",\"version\":\"1\"}");
		served.put("/app.zip", zip("main.xadl.js", "app"));

		Activity updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		clickOk(awaitAlert("needupdate"));
		clickOk(awaitAlert("force_close"));
		assertEquals(1, requests.get("/app.zip").get());
		assertNull(shadowOf(updator).getNextStartedActivity());
		assertTrue(updator.isFinishing());
	}

	@Test
	public void outdatedEngineIsHandedToThePackageInstaller() throws Exception
	{
		serveBootstrap("{\"type\":\"Engine\",\"file\":\"engine.apk\",\"version\":\"2.0\"}");
		served.put("/engine.apk", "apk".getBytes(StandardCharsets.UTF_8));

		// as on a device, the app may not install packages until the user allows it from the Snackbar
		Activity updator = Robolectric.buildActivity(UpdatorApp.class).setup().get();
		await(() -> updator.findViewById(com.google.android.material.R.id.snackbar_action) != null);
		updator.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		Intent settings = awaitStarted(updator);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(updator).receiveResult(settings, Activity.RESULT_OK, null);
		Intent install = awaitStarted(updator);

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File apk = new File(updator.getExternalCacheDir(), "engine.apk");
		assertEquals("apk", read(apk));
		assertEquals(FileProvider.getUriForFile(updator, "com.talrifen.fileprovider", apk), install.getData());
		await(updator::isFinishing);
	}

	private void serveBootstrap(String resources)
	{
		served.put("/bootstrap.json", ("{\"runtime\":{\"resource\":{\"Android\":{\"updateurl\":\"" + base
				+ "\",\"timeout\":\"5\",\"retry\":\"0\",\"common\":{\"resources\":[" + resources + "]}}}}}")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] zip(String... namesAndContents) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds; rounds are counted, as the clock is Robolectric's. */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 3000);
			TestSupport.idle(20);
		}
	}

	private static Intent awaitStarted(Activity activity) throws InterruptedException
	{
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The alert dialog shown last, leaving out the updater's progress dialog. */
	private static AlertDialog shownAlert()
	{
		AlertDialog alert = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
			{
				alert = (AlertDialog) dialog;
			}
		}
		return alert;
	}

	private static AlertDialog awaitAlert(String message) throws InterruptedException
	{
		String text = string(message);
		await(() -> shownAlert() != null && shadowOf(shownAlert()).getMessage().toString().startsWith(text));
		return shownAlert();
	}

	private static String string(String name)
	{
		return RuntimeEnvironment.getApplication().getString(
				RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "string", "com.talrifen"));
	}

	private static void clickOk(AlertDialog dialog) throws InterruptedException
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
	}
}
