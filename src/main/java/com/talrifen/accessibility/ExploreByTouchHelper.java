package com.talrifen.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility delegate for a view that draws its own elements. The elements are exposed to
 * accessibility services as virtual views of the host through a node provider; subclasses list
 * them, hit-test them and fill in their nodes and events. This class keeps track of which virtual
 * view has accessibility focus and which one is hovered.
 */
public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {
	/** Virtual view id of the host view itself. */
	private static final int HOST_ID = View.NO_ID;
	/** No virtual view. */
	private static final int INVALID_ID = Integer.MIN_VALUE;

	private final View mHost;
	private final AccessibilityManager mManager;
	private final NodeProvider mNodeProvider = new NodeProvider();

	private int mNextVirtualViewId = 0;
	private int mFocusedVirtualViewId = INVALID_ID;
	private int mHoveredVirtualViewId = INVALID_ID;

	public ExploreByTouchHelper(View host) {
		mHost = host;
		mManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	/**
	 * Returns the virtual view id at the given position of the host, or Integer.MIN_VALUE when
	 * there is none to report.
	 */
	protected abstract int getVirtualViewIdAt(MotionEvent event, float x, float y);

	/** Adds the ids of the virtual views that are children of the host, in order. */
	protected abstract void getVisibleVirtualViewIds(List<Integer> virtualViewIds);

	/** Fills in an event sent for a virtual view; source, class and package are already set. */
	protected abstract void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event);

	/**
	 * Fills in the node of a virtual view; the class name is preset to View. Bounds are given in
	 * host coordinates with setBoundsInParent. A node left without bounds is not visible to the
	 * user.
	 */
	protected abstract void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node);

	/**
	 * Performs an action on a virtual view. Every action comes here first; when this returns false
	 * the accessibility focus and set text actions are handled by this class.
	 */
	protected abstract boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments);

	/** Returns the resource entry name of a virtual view, or an empty string for none. */
	protected abstract String getResourceIdAtVirtualViewId(int virtualViewId);

	/** Sets the text of a virtual view for ACTION_SET_TEXT; returns whether it was set. */
	protected abstract boolean setTextForVirtualViewId(int virtualViewId, String text);

	@Override
	public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
		return mNodeProvider;
	}

	/**
	 * Returns a new virtual view id on each call; ids start at 0 and are never reused.
	 */
	protected int getUniqueVirtualViewId() {
		return mNextVirtualViewId++;
	}

	/**
	 * Moves accessibility focus to the virtual view and announces it. When it already has focus
	 * the focused event is sent again.
	 */
	protected void notifyAccessibilityEvent(int virtualViewId) {
		if (!requestAccessibilityFocus(virtualViewId)) {
			sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
	}

	/** Tells accessibility services that the host's virtual view tree has changed. */
	protected void invalidateRoot() {
		AccessibilityEvent event = createEvent(HOST_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
		sendEvent(event);
	}

	/**
	 * Sends a scroll event built by the caller as coming from the host; its scroll values are kept.
	 */
	protected void sendEventScrollChanged(AccessibilityEvent event) {
		event.setSource(mHost);
		event.setClassName(mHost.getClass().getName());
		event.setPackageName(mHost.getContext().getPackageName());
		sendEvent(event);
	}

	/**
	 * Handles a hover event of the host while touch exploration is on. A hit on a virtual view
	 * gives it accessibility focus and a hover enter event, and the previously hovered one a hover
	 * exit event. Integer.MIN_VALUE from the hit test leaves the hovered view as it is.
	 */
	public boolean dispatchHoverEvent(MotionEvent event) {
		if (mManager == null || !mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_ENTER:
		case MotionEvent.ACTION_HOVER_MOVE: {
			int virtualViewId = getVirtualViewIdAt(event, event.getX(), event.getY());
			if (virtualViewId != INVALID_ID) {
				updateHoveredVirtualView(virtualViewId);
			}
			return mHoveredVirtualViewId != INVALID_ID;
		}
		case MotionEvent.ACTION_HOVER_EXIT:
			// The subclass is asked on exit too, so it sees the hover end.
			getVirtualViewIdAt(event, event.getX(), event.getY());
			if (mHoveredVirtualViewId != INVALID_ID) {
				updateHoveredVirtualView(INVALID_ID);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void updateHoveredVirtualView(int virtualViewId) {
		if (mHoveredVirtualViewId == virtualViewId) {
			return;
		}

		int previousId = mHoveredVirtualViewId;
		mHoveredVirtualViewId = virtualViewId;

		if (virtualViewId != INVALID_ID) {
			requestAccessibilityFocus(virtualViewId);
			sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		}
		if (previousId != INVALID_ID) {
			sendEventForVirtualView(previousId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
		}
	}

	private boolean requestAccessibilityFocus(int virtualViewId) {
		if (mFocusedVirtualViewId == virtualViewId) {
			return false;
		}
		if (mFocusedVirtualViewId != INVALID_ID) {
			clearAccessibilityFocus(mFocusedVirtualViewId);
		}

		mFocusedVirtualViewId = virtualViewId;
		mHost.invalidate();
		sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		return true;
	}

	private boolean clearAccessibilityFocus(int virtualViewId) {
		if (mFocusedVirtualViewId != virtualViewId) {
			return false;
		}

		mFocusedVirtualViewId = INVALID_ID;
		mHost.invalidate();
		sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
		return true;
	}

	private boolean performAction(int virtualViewId, int action, Bundle arguments) {
		if (virtualViewId == HOST_ID) {
			return ViewCompat.performAccessibilityAction(mHost, action, arguments);
		}

		if (performActionForVirtualViewId(virtualViewId, action, arguments)) {
			return true;
		}

		switch (action) {
		case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
			return requestAccessibilityFocus(virtualViewId);
		case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
			return clearAccessibilityFocus(virtualViewId);
		case AccessibilityNodeInfoCompat.ACTION_SET_TEXT: {
			CharSequence text = null;
			if (arguments != null) {
				text = arguments.getCharSequence(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
			}
			return setTextForVirtualViewId(virtualViewId, text != null ? text.toString() : "");
		}
		default:
			return false;
		}
	}

	private boolean sendEventForVirtualView(int virtualViewId, int eventType) {
		if (virtualViewId == INVALID_ID) {
			return false;
		}
		return sendEvent(createEvent(virtualViewId, eventType));
	}

	private boolean sendEvent(AccessibilityEvent event) {
		if (mManager == null || !mManager.isEnabled()) {
			return false;
		}

		ViewParent parent = mHost.getParent();
		if (parent == null) {
			return false;
		}
		return parent.requestSendAccessibilityEvent(mHost, event);
	}

	private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
		AccessibilityEvent event = AccessibilityEvent.obtain(eventType);

		if (virtualViewId == HOST_ID) {
			mHost.onInitializeAccessibilityEvent(event);
			return event;
		}

		event.setEnabled(true);
		event.setClassName(View.class.getName());
		event.setPackageName(mHost.getContext().getPackageName());
		event.setSource(mHost, virtualViewId);
		populateEventForVirtualViewId(virtualViewId, event);
		return event;
	}

	private AccessibilityNodeInfoCompat createNode(int virtualViewId) {
		if (virtualViewId == HOST_ID) {
			return createNodeForHost();
		}
		return createNodeForChild(virtualViewId);
	}

	private AccessibilityNodeInfoCompat createNodeForHost() {
		AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(mHost);
		ViewCompat.onInitializeAccessibilityNodeInfo(mHost, node);

		List<Integer> virtualViewIds = new ArrayList<Integer>();
		getVisibleVirtualViewIds(virtualViewIds);
		for (Integer virtualViewId : virtualViewIds) {
			node.addChild(mHost, virtualViewId);
		}
		return node;
	}

	private AccessibilityNodeInfoCompat createNodeForChild(int virtualViewId) {
		AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
		String packageName = mHost.getContext().getPackageName();

		node.setEnabled(true);
		node.setClassName(View.class.getName());
		String resourceId = getResourceIdAtVirtualViewId(virtualViewId);
		if (resourceId != null && !resourceId.isEmpty()) {
			node.setViewIdResourceName(packageName + ":id/" + resourceId);
		}

		populateNodeForVirtualViewId(virtualViewId, node);

		node.setPackageName(packageName);
		node.setSource(mHost, virtualViewId);
		node.setParent(mHost);

		if (mFocusedVirtualViewId == virtualViewId) {
			node.setAccessibilityFocused(true);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
		} else {
			node.setAccessibilityFocused(false);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
		}

		// Screen bounds and visibility follow from the bounds in the host; without them the node
		// stays invisible.
		Rect bounds = new Rect();
		node.getBoundsInParent(bounds);
		if (!bounds.isEmpty()) {
			Rect visibleRect = new Rect();
			node.setVisibleToUser(mHost.getLocalVisibleRect(visibleRect) && Rect.intersects(visibleRect, bounds));

			int[] location = new int[2];
			mHost.getLocationOnScreen(location);
			bounds.offset(location[0], location[1]);
			node.setBoundsInScreen(bounds);
		}
		return node;
	}

	private class NodeProvider extends AccessibilityNodeProviderCompat {
		@Override
		public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
			return createNode(virtualViewId);
		}

		@Override
		public boolean performAction(int virtualViewId, int action, Bundle arguments) {
			return ExploreByTouchHelper.this.performAction(virtualViewId, action, arguments);
		}
	}
}
