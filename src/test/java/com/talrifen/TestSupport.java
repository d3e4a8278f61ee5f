package com.talrifen;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import com.talrifen.util.ThreadUtils;

import libtalrifen.Engine;
import libtalrifen.ShadowNative;
import libtalrifen.ShadowTalrifenElementUtils;

import host.Host;
import host.Start;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Shared test steps: a fresh runtime for each test (Robolectric keeps static state between
 * tests, so the project's singletons are cleared), the host's device settings, and waits that run
 * the main looper while the engine stand-in's platform thread works.
 */
public final class TestSupport
{
	private TestSupport()
	{
	}

	public static void reset() throws Exception
	{
		if (ThreadUtils.platformHandler != null)
		{
			ThreadUtils.quitPlatformThread();
			ThreadUtils.platformThread = null;
		}
		clearSingletons(new File("target/classes/com/talrifen"), "com.talrifen");
		// FileProvider keeps each authority's roots in a static cache; each test's files live elsewhere
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		Engine.clear();
		ShadowNative.reset();
		ShadowTalrifenElementUtils.reset();
		Host.prepare();
	}

	private static void clearSingletons(File dir, String pkg) throws Exception
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			String name = file.getName();
			if (file.isDirectory())
			{
				clearSingletons(file, pkg + "." + name);
			}
			else if (name.endsWith(".class") && !name.contains("$"))
			{
				Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
				for (Field field : type.getDeclaredFields())
				{
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& field.getType() == type)
					{
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}

	/** Runs the main looper for about the given time (see Start.idle). */
	public static void idle(long millis) throws InterruptedException
	{
		Start.idle(millis);
	}

	/** Runs the main looper until the condition holds, at most ten seconds; whether it holds. */
	public static boolean until(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle(10);
		}
		return condition.getAsBoolean();
	}

	/** Runs the main looper until the engine has received the method, at most ten seconds. */
	public static List<String> awaitCall(String method) throws InterruptedException
	{
		until(() -> !Engine.calls(method).isEmpty());
		List<String> calls = Engine.calls(method);
		assertFalse("engine never received " + method + "; it got " + Engine.calls(), calls.isEmpty());
		return calls;
	}

	/** A fresh runtime, launched as Android launches it, whose application the engine has loaded. */
	public static TalrifenActivity launch() throws Exception
	{
		reset();
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		awaitCall("nativeLoadApplication");
		return activity;
	}

	/** An upcall made on the platform thread, as the engine makes it. */
	public static final class Upcall implements Runnable
	{
		public final CountDownLatch done = new CountDownLatch(1);
		final Callable<Object> body;
		volatile Object result;

		Upcall(Callable<Object> body)
		{
			this.body = body;
		}

		@Override
		public void run()
		{
			try
			{
				result = body.call();
			}
			catch (Throwable e)
			{
				result = e;
			}
			done.countDown();
		}
	}

	/** Posts the upcall to the platform thread; result() waits for its answer. */
	public static Upcall onPlatformThread(Callable<Object> body)
	{
		Upcall upcall = new Upcall(body);
		ThreadUtils.postToPlatformThread(upcall);
		return upcall;
	}

	/** Runs the main looper until the upcall has returned (ten seconds at most), and gives its answer. */
	public static Object result(Upcall upcall) throws Exception
	{
		assertTrue("upcall did not return", until(() -> upcall.done.getCount() == 0));
		if (upcall.result instanceof Throwable)
		{
			throw new AssertionError("upcall threw", (Throwable) upcall.result);
		}
		return upcall.result;
	}
}
