package libtalrifen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine libtalrifen, which is a whole engine and renderer and is not
 * rebuilt here. Its Robolectric shadows (the Shadow* classes beside this one) take the place of the
 * project's native methods: each call the engine receives is printed as one line and kept in
 * {@link #calls()}; the few answers the Java side waits for are made by the shadows themselves.
 * It holds no licence logic: it neither grants nor checks a licence.
 */
public final class Engine
{
	private static final List<String> CALLS = new ArrayList<>();

	private Engine()
	{
	}

	/** Records and prints one call the engine received. */
	public static void received(String method, Object... args)
	{
		StringBuilder line = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
			{
				line.append(", ");
			}
			line.append(describe(args[i]));
		}
		String text = line.append(')').toString();
		synchronized (CALLS)
		{
			CALLS.add(text);
		}
		System.out.println("engine <- " + text);
	}

	/** Every call received so far, oldest first, each as printed. */
	public static List<String> calls()
	{
		synchronized (CALLS)
		{
			return new ArrayList<>(CALLS);
		}
	}

	/** The calls received so far whose line starts with the given method name. */
	public static List<String> calls(String method)
	{
		List<String> found = new ArrayList<>();
		for (String call : calls())
		{
			if (call.startsWith(method + "("))
			{
				found.add(call);
			}
		}
		return found;
	}

	public static void clear()
	{
		synchronized (CALLS)
		{
			CALLS.clear();
		}
	}

	private static String describe(Object arg)
	{
		if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean)
		{
			return String.valueOf(arg);
		}
		if (arg instanceof Object[])
		{
			return Arrays.deepToString((Object[]) arg);
		}
		if (arg instanceof Class)
		{
			return ((Class<?>) arg).getName();
		}
		String text = arg.toString();
		String name = arg.getClass().getName();
		// Views, activities and the like print as their class name only.
		return text.startsWith(name + "@") || text.startsWith(name + "{") ? arg.getClass().getSimpleName() : text;
	}
}
