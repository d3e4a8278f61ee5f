package libtalrifen;

import android.graphics.Point;
import android.graphics.Rect;

import com.talrifen.util.TalrifenElementUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in (see {@link Engine}) for the element queries of TalrifenElementUtils. The engine's
 * document is a list of elements placed with {@link #place}, by whoever plays the engine; a point
 * hits the last placed element that holds it, an element's bounds are those it was placed with
 * (an empty rect for one never placed), and the window is not scaled (scale 1).
 */
@Implements(value = TalrifenElementUtils.class, isInAndroidSdk = false)
public class ShadowTalrifenElementUtils
{
	private static final Map<Long, Rect> ELEMENTS = new LinkedHashMap<>();

	/** Places the element of the handle at the bounds, in the main window's coordinates. */
	public static synchronized void place(long handle, Rect bounds)
	{
		ELEMENTS.remove(handle);
		ELEMENTS.put(handle, new Rect(bounds));
	}

	/** Forgets all (Robolectric keeps static state between tests). */
	public static synchronized void reset()
	{
		ELEMENTS.clear();
	}

	@Implementation
	protected static synchronized long hitTest(long nHandle, long nElementHandle, Point ptPoint)
	{
		List<Long> handles = new ArrayList<>(ELEMENTS.keySet());
		for (int i = handles.size() - 1; i >= 0; i--)
		{
			if (ELEMENTS.get(handles.get(i)).contains(ptPoint.x, ptPoint.y))
			{
				return handles.get(i);
			}
		}
		return 0;
	}

	@Implementation
	protected static synchronized Rect getRealBoundRect(long nHandle, boolean bParent)
	{
		Rect bounds = ELEMENTS.get(nHandle);
		return bounds == null ? new Rect() : new Rect(bounds);
	}

	@Implementation
	protected static Rect getRect(long nHandle)
	{
		return getRealBoundRect(nHandle, false);
	}

	@Implementation
	protected static double getNativeWindowScaleX(String strElement)
	{
		return 1.0;
	}

	@Implementation
	protected static double getScaleX(String strElement)
	{
		return 1.0;
	}

	@Implementation
	protected static double getScaleY(String strElement)
	{
		return 1.0;
	}
}
