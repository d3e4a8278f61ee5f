package host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import firebase.Firebase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import libtalrifen.ShadowTalrifenElementUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the runtime's activities under Robolectric with the engine stand-in, then
 * reads engine upcalls from standard input, one a line, "target method arguments", and makes them
 * on the platform thread as the engine would. Targets: app (the TalrifenApplication), talrifen,
 * activity, layout, view (the main TalrifenView), and plugin (TalrifenPluginUtils' static methods,
 * given the plugin view createPluginView last returned as their first argument). A method with one
 * parameter takes the rest of the line; otherwise arguments are split at spaces, the last one taking
 * what remains; of overloads, the one with the most parameters that the line fills is taken. A Rect
 * is written l,t,r,b and the main TalrifenView as view. Every runtime permission the manifest asks
 * for is granted first, as by a user who allowed them; each activity the runtime starts is printed.
 * Lines for the targets firebase and device are not upcalls: Firebase's stand-in delivers a push
 * (message JSON, token text), and Device gives what the device's receivers pick up (a GPS fix, an
 * accelerometer reading, a received SMS), from the main thread.
 * <p>
 * java host.Start activity | updator [bootstrapURL] [--notification]
 * <p>
 * --notification switches push on, as {@code <notification enable="true">} in an app's
 * res/xml/talrifen_config.xml does.
 */
public class Start
{
	private static TalrifenPluginView plugin;

	public static void main(String[] arguments)
	{
		List<String> args = new ArrayList<>(Arrays.asList(arguments));
		System.setProperty("talrifen.notification", String.valueOf(args.remove("--notification")));
		System.setProperty("talrifen.start", args.size() > 0 ? args.get(0) : "activity");
		System.setProperty("talrifen.bootstrap", args.size() > 1 ? args.get(1) : "");
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void run() throws Exception
		{
			Host.prepare();
			Application application = RuntimeEnvironment.getApplication();
			shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(application.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
			if (Boolean.getBoolean("talrifen.notification"))
			{
				Talrifen.getInstance(application).getConfig().getNotificationConfig().setEnable(true);
			}
			Intent intent = new Intent();
			if ("updator".equals(System.getProperty("talrifen.start")))
			{
				ActivityController<UpdatorApp> updator = Robolectric.buildActivity(UpdatorApp.class).setup();
				long end = System.currentTimeMillis() + 120000;
				while ((intent = shadowOf(updator.get()).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
				{
					idle(50);
				}
				System.out.println("started: " + intent + (intent == null ? "" : " " + intent.getExtras()));
				if (intent == null)
				{
					return;
				}
			}
			ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
			idle(500);
			TalrifenActivity activity = controller.get();
			System.out.println("ready: " + activity.getClass().getSimpleName() + " resumed");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty())
				{
					continue;
				}
				try
				{
					System.out.println("=> " + upcall(activity, line));
				}
				catch (Throwable e)
				{
					System.out.println("!! " + e);
				}
				idle(300);
				while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
				{
					System.out.println("started: " + intent + " " + intent.getExtras());
				}
			}
			controller.pause().stop().destroy();
			idle(200);
		}
	}

	private static Object upcall(TalrifenActivity activity, String line) throws Exception
	{
		String[] parts = line.split(" ", 3);
		Object target;
		TalrifenLayout layout = layout(activity);
		switch (parts[0])
		{
			case "app" :
				target = activity.getTalrifenApplication();
				break;
			case "talrifen" :
				target = Talrifen.getInstance();
				break;
			case "activity" :
				target = activity;
				break;
			case "layout" :
				target = layout;
				break;
			case "view" :
				target = layout.getMainView();
				break;
			case "plugin" :
				target = TalrifenPluginUtils.class;
				break;
			case "firebase" :
				target = Firebase.class;
				break;
			case "device" :
				target = Device.class;
				break;
			default :
				throw new IllegalArgumentException("unknown target " + parts[0]);
		}
		String rest = parts.length > 2 ? parts[2] : "";
		// a plugin method's first argument is the plugin view
		int first = target == TalrifenPluginUtils.class ? 1 : 0;
		List<Method> methods = new ArrayList<>();
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(parts[1]) && method.getParameterCount() >= first
						&& (first == 0 || method.getParameterTypes()[0] == TalrifenPluginView.class))
				{
					methods.add(method);
				}
			}
		}
		// of overloads, the one with the most parameters whose arguments the line gives
		methods.sort(Comparator.comparingInt(Method::getParameterCount).reversed());
		for (Method method : methods)
		{
			Class<?>[] types = method.getParameterTypes();
			int count = types.length - first;
			String[] values = count == 1 ? new String[] { rest } : rest.isEmpty() ? new String[0] : rest.split(" ", count);
			if (values.length != count)
			{
				continue;
			}
			Object[] arguments = new Object[types.length];
			if (first == 1)
			{
				arguments[0] = plugin;
			}
			try
			{
				for (int i = 0; i < count; i++)
				{
					arguments[first + i] = convert(types[first + i], values[i], layout);
				}
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			method.setAccessible(true);
			if (target == Firebase.class || target == Device.class)
			{
				return method.invoke(null, arguments);
			}
			Object result = onPlatformThread(method, target, arguments);
			if (result instanceof TalrifenPluginView)
			{
				// the engine's element of the plugin view is where the view was created
				plugin = (TalrifenPluginView) result;
				for (Object argument : arguments)
				{
					if (argument instanceof Rect)
					{
						ShadowTalrifenElementUtils.place(plugin.getHandle(), (Rect) argument);
					}
				}
			}
			return result;
		}
		throw new NoSuchMethodException(parts[1]);
	}

	/** The runtime's layout in the activity, which holds the engine's views. */
	public static TalrifenLayout layout(TalrifenActivity activity)
	{
		return (TalrifenLayout) activity.findViewById(activity.getResources().getIdentifier("talrifen_layout", "id", activity.getPackageName()));
	}

	private static Object onPlatformThread(final Method method, final Object target, final Object[] arguments) throws Exception
	{
		final AtomicReference<Object> result = new AtomicReference<>();
		final AtomicReference<Throwable> error = new AtomicReference<>();
		final boolean[] done = { false };
		ThreadUtils.postToPlatformThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					result.set(method.invoke(target, arguments));
				}
				catch (Throwable e)
				{
					error.set(e.getCause() != null ? e.getCause() : e);
				}
				synchronized (done)
				{
					done[0] = true;
				}
			}
		});
		while (true)
		{
			synchronized (done)
			{
				if (done[0])
				{
					break;
				}
			}
			idle(10);
		}
		if (error.get() != null)
		{
			throw new Exception(error.get());
		}
		Object value = result.get();
		return value instanceof int[] ? java.util.Arrays.toString((int[]) value) : value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : value;
	}

	private static Object convert(Class<?> type, String value, TalrifenLayout layout)
	{
		if (type == Rect.class)
		{
			String[] sides = value.split(",");
			return new Rect(Integer.parseInt(sides[0]), Integer.parseInt(sides[1]), Integer.parseInt(sides[2]), Integer.parseInt(sides[3]));
		}
		if (type == TalrifenView.class && "view".equals(value))
		{
			return layout.getMainView();
		}
		if (type == int.class || type == Integer.class)
		{
			return Integer.parseInt(value);
		}
		if (type == long.class || type == Long.class)
		{
			return Long.parseLong(value);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			if (!value.equals("true") && !value.equals("false"))
			{
				throw new IllegalArgumentException(value);
			}
			return Boolean.valueOf(value);
		}
		if (type == float.class || type == Float.class)
		{
			return Float.parseFloat(value);
		}
		if (type == double.class || type == Double.class)
		{
			return Double.parseDouble(value);
		}
		return "null".equals(value) ? null : value;
	}

	/**
	 * Runs the main looper for about the given time, as a device's main thread would: the clock
	 * moves a frame at a time, so frames (and the layout passes that wait for them) come too.
	 */
	public static void idle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
		}
		while (System.currentTimeMillis() < end);
	}
}
