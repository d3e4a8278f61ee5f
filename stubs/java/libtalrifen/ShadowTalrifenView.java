package libtalrifen;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.talrifen.view.TalrifenView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in (see {@link Engine}) for TalrifenView's native methods: the window the engine
 * renders into. Events are printed with their action or key code; the prevent flags are off.
 */
@Implements(value = TalrifenView.class, isInAndroidSdk = false)
public class ShadowTalrifenView extends ShadowViewGroup
{
	private static String motion(MotionEvent event)
	{
		return event == null ? "null" : MotionEvent.actionToString(event.getActionMasked()) + " " + (int) event.getX() + "," + (int) event.getY();
	}

	private static String key(KeyEvent event)
	{
		return event == null ? "null" : KeyEvent.keyCodeToString(event.getKeyCode()) + " " + event.getAction() + " " + event.getCharacters();
	}

	@Implementation
	protected void nativeSendMotionEvent(MotionEvent event)
	{
		Engine.received("nativeSendMotionEvent", motion(event));
	}

	@Implementation
	protected void nativeSendGestureEvent(MotionEvent event, int gestureType)
	{
		Engine.received("nativeSendGestureEvent", motion(event), gestureType);
	}

	@Implementation
	protected void nativeSendKeyEvent(KeyEvent event)
	{
		Engine.received("nativeSendKeyEvent", key(event));
	}

	@Implementation
	protected void nativeSendKeypadEvent(int nMessage, int wParam, long lParam, KeyEvent keyEvent)
	{
		Engine.received("nativeSendKeypadEvent", nMessage, wParam, lParam, key(keyEvent));
	}

	@Implementation
	protected void sendViewSize(int width, int height)
	{
		Engine.received("sendViewSize", width, height);
	}

	@Implementation
	protected void sendOnCommand(int wParam, long lParam)
	{
		Engine.received("sendOnCommand", wParam, lParam);
	}

	@Implementation
	protected void updateKeyState(KeyEvent event)
	{
		Engine.received("updateKeyState", key(event));
	}

	@Implementation
	protected void paintWindow(Surface surface, Rect rect)
	{
		Engine.received("paintWindow", surface, rect);
	}

	@Implementation
	protected void sendFocusEvent(int eventType, MotionEvent motion, long childWindowHandle)
	{
		Engine.received("sendFocusEvent", eventType, motion(motion), childWindowHandle);
	}

	@Implementation
	protected void sendOnPaint(long handle)
	{
		Engine.received("sendOnPaint", handle);
	}

	@Implementation
	protected void accessibilityTouchMove(MotionEvent event)
	{
		Engine.received("accessibilityTouchMove", motion(event));
	}

	// The frame callbacks come once a frame; they are neither printed nor kept.
	@Implementation
	protected void nativeRequestAnimationFrame()
	{
	}

	@Implementation
	protected void nativeRefreshDirty(Rect rect)
	{
		Engine.received("nativeRefreshDirty", rect);
	}

	@Implementation
	protected void nativeDrawWindow(Rect rect)
	{
	}

	@Implementation
	protected void sendSelectionHandleCenterDragging(boolean drag)
	{
		Engine.received("sendSelectionHandleCenterDragging", drag);
	}

	@Implementation
	protected void sendSelectionHandleMovedPos(int x, int y, int type)
	{
		Engine.received("sendSelectionHandleMovedPos", x, y, type);
	}

	@Implementation
	protected void nativeSetSurface(Surface surface)
	{
		Engine.received("nativeSetSurface", surface);
	}

	@Implementation
	protected void nativeCancelSelectionText()
	{
		Engine.received("nativeCancelSelectionText");
	}

	@Implementation
	protected void nativeAccessibilityGesture(int gesture)
	{
		Engine.received("nativeAccessibilityGesture", gesture);
	}

	@Implementation
	protected void nativeAccessibilityHover(long handle, Point currentHoverPos)
	{
		Engine.received("nativeAccessibilityHover", handle, currentHoverPos);
	}

	@Implementation
	protected void nativeResetScroll(String accessibilityFocusId)
	{
		Engine.received("nativeResetScroll", accessibilityFocusId);
	}

	@Implementation
	protected boolean nativeIsPreventClipboard()
	{
		return false;
	}

	@Implementation
	protected boolean nativeIsPreventScreenshot()
	{
		return false;
	}

	@Implementation
	protected boolean nativeIsPreventCache()
	{
		return false;
	}

	@Implementation
	protected boolean nativeIsPreventCookie()
	{
		return false;
	}
}
