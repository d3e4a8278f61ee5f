/*
 * Exposes a natively implemented element tree to Java: nodes are opaque long handles, and most
 * methods are native calls for geometry, visibility, scrolling, scale, viewport and hit testing.
 * Node types are short bit patterns whose low bit 0x0001 marks a control. getAccessibilityNodes
 * walks the tree depth first, from the main nodes through getChildNodes, and collects each handle
 * with that bit into one list. The remaining Java methods supply default arguments to native
 * overloads or map type codes to display names.
 */
package com.talrifen.util;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class TalrifenElementUtils
{
	private static final String LOG_TAG = "TalrifenElementUtils";

	/** Filter type */
	public static final short SGNODETYPE_FILTER_NONE = 0x0000;
	/**
	 * These masks are tested with bitwise AND against getNodeType results. FILTER_CONTROL is the
	 * bit the accessibility walk checks, so any type with 0x0001 set counts as a control.
	 */
	public static final short SGNODETYPE_FILTER_CONTROL = 0x0001;
	public static final short SGNODETYPE_FILTER_SCROLLABLE = 0x0010;
	public static final short SGNODETYPE_FILTER_CONTAINER = 0x1000;

	/** Base type */
	public static final short SGNODETYPE_BASE = 0x0000 | SGNODETYPE_FILTER_NONE;
	/**
	 * The computed values are CONTROL 0x1001, TABLECONTROL 0x3001 and TABLECELL 0x5001, all
	 * carrying the control bit. BASE is 0.
	 */
	public static final short SGNODETYPE_CONTROL = 0x1000 | 0x0001 | SGNODETYPE_FILTER_CONTROL;
	public static final short SGNODETYPE_TABLECONTROL = 0x3000 | 0x1 | SGNODETYPE_FILTER_CONTROL;
	public static final short SGNODETYPE_TABLECELL = 0x5000 | 0x1 | SGNODETYPE_FILTER_CONTROL;

	/** Control type */
	public static final short SGNODETYPE_IMAGE = 0x0002;
	/**
	 * IMAGE 0x0002, INPUT 0x0004 and TEXT 0x0008 lack the control bit, so the walk skips these
	 * exact values. FRAME is 0x0101 and is collected.
	 */
	public static final short SGNODETYPE_INPUT = 0x0004;
	public static final short SGNODETYPE_TEXT = 0x0008;
	public static final short SGNODETYPE_FRAME = 0x0100 | 0x0001 | SGNODETYPE_FILTER_CONTROL;

	/** Container type */
	public static final short SGNODETYPE_CONTAINER = 0x1000 | SGNODETYPE_FILTER_CONTAINER;
	/**
	 * CONTAINER is 0x1000 and SCROLLABLECONTAINER is 0x1010. CANVAS 0x0020 and WRAPPER 0x0040
	 * carry neither filter bit.
	 */
	public static final short SGNODETYPE_SCROLLABLECONTAINER = 0x0010 | SGNODETYPE_FILTER_CONTAINER;
	public static final short SGNODETYPE_CANVAS = 0x0020;
	public static final short SGNODETYPE_WRAPPER = 0x0040;

	/**
	 * These names are returned by getNodeTypeName for the matching codes above.
	 */
	public static final String SGNODETYPE_BASE_NAME = new String("Base");
	public static final String SGNODETYPE_CONTROL_NAME = new String("Control");
	public static final String SGNODETYPE_TABLECONTROL_NAME = new String("TableControl");
	public static final String SGNODETYPE_TABLECELL_NAME = new String("TableCell");

	public static final String SGNODETYPE_IMAGE_NAME = new String("Image");
	public static final String SGNODETYPE_INPUT_NAME = new String("Input");
	public static final String SGNODETYPE_TEXT_NAME = new String("Text");
	public static final String SGNODETYPE_FRAME_NAME = new String("Frame");

	public static final String SGNODETYPE_CONTAINER_NAME = new String("Container");
	public static final String SGNODETYPE_SCROLLABLECONTAINER_NAME = new String("ScrollableContainer");
	public static final String SGNODETYPE_CANVAS_NAME = new String("Canvas");
	public static final String SGNODETYPE_WRAPPER_NAME = new String("Wrapper");

	/**
	 * android 패키지에 사용될 paired 요소들 목록을 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @param shFilter
	 *            {@link #SGNODETYPE_FILTER_CONTROL} or
	 *            {@link #SGNODETYPE_FILTER_CONTAINER} or
	 *            {@link #SGNODETYPE_FILTER_NONE}
	 * @return
	 */
	public static native List<Long> getMainNodes(long nHandle, short shFilter);

	/**
	 * main document 에 있는 paired 요소들 목록을 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static List<Long> getAccessibilityNodes(long nHandle)
	{
		// Starts from a fresh list, which the two-argument overload fills and returns.
		return getAccessibilityNodes(nHandle, new ArrayList<Long>());
	}

	/**
	 * main document 에 있는 paired 요소들 목록을 가져온다.
	 *
	 * @param nHandle
	 * @param target
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static List<Long> getAccessibilityNodes(long nHandle, List<Long> target)
	{
		// Appends to target without clearing it, so passing the same list twice accumulates
		// handles. Each node is visited in pre-order: it is added if it has the control bit, then
		// its subtree is walked whether or not it was added, so controls under non-control
		// containers are still found. For example, main nodes A (0x1000) and B (0x1001), where A
		// has one child C (0x0101), give the list [C, B].
		final List<Long> nodhandles = getMainNodes(nHandle, SGNODETYPE_FILTER_NONE);

		// A null native result leaves target unchanged.
		if (nodhandles == null) return target;

		for (int i = 0; i < nodhandles.size(); i++)
		{
			Long nHdl = nodhandles.get(i);
			if ((getNodeType(nHdl) & TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL) == TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL)
			{
				target.add(nHdl);
			}

			getAccessibilityChildNodes(nHdl, target);
		}
		return target;
	}

	/**
	 * main document 에 있는 paired 요소들 목록을 가져온다.
	 *
	 * @param nHandle
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static List<Long> getAccessibilityChildNodes(long nHandle)
	{
		return getAccessibilityChildNodes(nHandle, new ArrayList<Long>());
	}

	/**
	 * main document 에 있는 paired 요소들 목록을 가져온다.
	 *
	 * @param nHandle
	 * @param target
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static List<Long> getAccessibilityChildNodes(long nHandle, List<Long> target)
	{
		// Runs the same walk as getAccessibilityNodes, but starts from nHandle's unfiltered
		// children, so nHandle itself is never added. The recursion is as deep as the subtree.
		final List<Long> nodhandles = getChildNodes(nHandle, SGNODETYPE_FILTER_NONE);

		if (nodhandles == null) return target;

		for (int i = 0; i < nodhandles.size(); i++)
		{
			Long nHdl = nodhandles.get(i);
			if ((getNodeType(nHdl) & TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL) == TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL)
			{
				target.add(nHdl);
			}

			getAccessibilityChildNodes(nHdl, target);
		}
		return target;
	}

	/**
	 * 해당 좌표에 hit 되는 요소를 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @param ptPoint
	 *            application point
	 * @return
	 */
	public static long hitTest(long nHandle, Point ptPoint)
	{
		// Passes element handle 0 to the native overload.
		return hitTest(nHandle, 0, ptPoint);
	}

	/**
	 * 해당 좌표에 hit 되는 요소를 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @param nElementHandle
	 *            application's element handle
	 * @param ptPoint
	 *            application point
	 * @return
	 */
	public static native long hitTest(long nHandle, long nElementHandle, Point ptPoint);

	/**
	 * 해당 좌표에 hit 되는 요소를 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @param shNodeTypeFilter
	 * 			  Node type filter
	 * @param ptPoint
	 *            application point
	 * @return
	 */
	public static native long hitTestByControl(long nHandle, long shNodeTypeFilter, Point ptPoint);

	/**
	 * focused element 를 가져온다.
	 *
	 * @param nHandle
	 *            application handle
	 * @return
	 */
	public static native long getFocusedElementHandle(long nHandle);

	public static long hitTestChild(long nHandle, Point ptPoint)
	{
		// Passes FILTER_NONE, widened to int, as the filter.
		return hitTestChild(nHandle, ptPoint, SGNODETYPE_FILTER_NONE);
	}

	/**
	 * 요소의 실제 bound rect 를 가져온다.
	 *
	 * @param nHandle
	 *            요소의 handle
	 * @return
	 */
	public static Rect getRealBoundRect(long nHandle)
	{
		// Passes false for bParent.
		return getRealBoundRect(nHandle, false);
	}

	public static Rect getUpdateBoundRect(long nHandle)
	{
		// Passes false for bParent.
		return getUpdateBoundRect(nHandle, false);
	}

	public static String getNodeTypeName(long nHandle)
	{
		// Reads the type natively, then names it with the short overload.
		return getNodeTypeName(getNodeType(nHandle));
	}

	public static String getNodeTypeName(short shHandleType)
	{
		// Matches exact codes only, so a combined value such as 0x1003 returns "Unknown". A type
		// of 0 returns "Base", because BASE and FILTER_NONE are both 0.
		switch (shHandleType)
		{
			case SGNODETYPE_BASE:
				return SGNODETYPE_BASE_NAME;
			case SGNODETYPE_CONTROL:
				return SGNODETYPE_CONTROL_NAME;
			case SGNODETYPE_TABLECONTROL:
				return SGNODETYPE_TABLECONTROL_NAME;
			case SGNODETYPE_TABLECELL:
				return SGNODETYPE_TABLECELL_NAME;
			case SGNODETYPE_IMAGE:
				return SGNODETYPE_IMAGE_NAME;
			case SGNODETYPE_INPUT:
				return SGNODETYPE_INPUT_NAME;
			case SGNODETYPE_TEXT:
				return SGNODETYPE_TEXT_NAME;
			case SGNODETYPE_FRAME:
				return SGNODETYPE_FRAME_NAME;
			case SGNODETYPE_CONTAINER:
				return SGNODETYPE_CONTAINER_NAME;
			case SGNODETYPE_SCROLLABLECONTAINER:
				return SGNODETYPE_SCROLLABLECONTAINER_NAME;
			case SGNODETYPE_CANVAS:
				return SGNODETYPE_CANVAS_NAME;
			case SGNODETYPE_WRAPPER:
				return SGNODETYPE_WRAPPER_NAME;
			default:
				return new String("Unknown");
		}
	}

	/**
	 * Native methods are bound through JNI, so calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native Rect getRect(long nHandle);

	public static native boolean getViewportUserScalable(long nHandle);

	public static native double getViewportInitScale(long nHandle);

	public static native double getViewportMinimumScale(long nHandle);

	public static native double getViewportMaximumScale(long nHandle);

	public static native double getScaleX(String strElement);

	public static native double getScaleY(String strElement);

	public static native double getTargetScale(String strElement);

	public static native String getElementId(long nHandle);

	/**
	 * Takes an int filter, unlike the short filters of getChildNodes and getParentNode.
	 */
	public static native long hitTestChild(long nHandle, Point ptPoint, int shFilter);

	public static native int getAccessibilityStat(long nHandle);

	public static native long getParentNode(long nHandle, short shParentNodeTypeFilter);

	public static native List<Long> getChildNodes(long nHandle, short shChildNodeTypeFilter);

	public static native short getNodeType(long nHandle);

	public static native Rect getBoundRect(long nHandle);

	public static native Rect getClientRect(long nHandle);

	public static native Point getClientOffset(long nHandle);

	public static native Point getScrollOffset(long nHandle);

	public static native Point getWindowBitmapSize(long nHandle);

	/**
	 * The one-argument getRealBoundRect and getUpdateBoundRect call these bParent variants with
	 * false.
	 */
	public static native Rect getRealBoundRect(long nHandle, boolean bParent);

	public static native Rect getUpdateBoundRect(long nHandle, boolean bParent);

	public static native boolean isVisible(long nHandle);

	public static native boolean isEnable(long nHandle);

	public static native boolean isRealVisible(long nHandle);

	public static native int getScale(long nHandle);

	public static native boolean isTextAreaNode(long nHandle);

	public static native boolean canScrollHorizontally(long nHandle, int iDirection, boolean bMode);

	public static native boolean canScrollVertically(long nHandle, int iDirection, boolean bMode);

	public static native Rect getClippedRectByParent(long nHandle);

	public static native long nativeGetWrapperHandleFromControlNode(long nHandle);

	public static native double getNativeWindowScaleX(String strElement);

	public static native double getNativeWindowScaleY(String strElement);

}
