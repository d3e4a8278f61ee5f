/*
 * Keeps a process-wide registry of windows and tracks, by handle, which one holds input focus and
 * which holds accessibility focus. Each createInstance call replaces the previous instance with an
 * empty one, and getInstance returns null until the first such call. Focus moves through
 * updateFocus, which clears the old window before focusing the new one. A handle of 0 means
 * nothing has focus yet.
 */
package com.talrifen.view;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TalrifenWindowManager {

    //Variables
    private static TalrifenWindowManager INSTANCE = null;
    private static final String LOG_TAG = "TalrifenWindowManager";
    private ArrayList<TalrifenWindow> windowList = new ArrayList<TalrifenWindow>();
    /**
     * 0 is the sentinel for "no window focused"; getFocusedWindow and updateFocus both branch on
     * it.
     */
    private long lastFocusedWindowHandle = 0L;
    /**
     * Starts at 0, so the first request for a nonzero handle looks up handle 0 to clear it, which
     * finds a window only if one really uses handle 0.
     */
    private long lastAccessibilityFocusedHandle = 0L;

    public static synchronized TalrifenWindowManager createInstance() {
        INSTANCE = new TalrifenWindowManager();
        return INSTANCE;
    }

    public static synchronized TalrifenWindowManager getInstance() {
        return INSTANCE;
    }

    public TalrifenWindowManager() {
    }

    /**
     * Returns the live list itself, so changes made by callers change the registry.
     */
    public ArrayList<TalrifenWindow> getWindows() {
        return windowList;
    }

    public TalrifenWindow getWindow(long talrifenWindowHandle) {
        for (TalrifenWindow window : windowList) {
            if (window.getHandle() == talrifenWindowHandle) {
                return window;
            }
        }
        return null;
    }

    /**
     * Returns the window whose handle matches the stored one; if nothing has focus yet, the first
     * listed window is focused through updateFocus and returned. Example: windows A(5) and B(7)
     * with handle 0 gives A setFocus(true, null) and a stored handle of 5. It returns null for an
     * empty list or a nonzero handle that no listed window has.
     */
    public TalrifenWindow getFocusedWindow() {
        for (TalrifenWindow window : windowList) {

            if (window.getHandle() == lastFocusedWindowHandle) {
                return window;
            }
            else {
                // No window focused yet: the first one takes the focus
                if (lastFocusedWindowHandle == 0L) {
                    updateFocus(window, null);
                    return window;
                }
            }
        }
        return null;
    }

    public void addWindow(TalrifenWindow window) {
        windowList.add(window);
    }

    /**
     * The break right after remove stops the for-each loop before it advances over the changed
     * list. The focus handle is left as it is, so removing the focused window makes
     * getFocusedWindow return null until updateFocus runs again.
     */
    public void removeWindow(long talrifenWindowHandle) {
        for (TalrifenWindow window : windowList) {
            if (window.getHandle() == talrifenWindowHandle) {
                windowList.remove(window);
                break;
            }
        }
    }

    /**
     * Touching the already focused window does nothing; otherwise the old window gets
     * setFocus(false, null) before the new one gets setFocus(true, event). touchedWindow must not
     * be null.
     */
    public void updateFocus(TalrifenWindow touchedWindow, MotionEvent motionEvent) {
        if (lastFocusedWindowHandle == 0L) {
            touchedWindow.setFocus(true, motionEvent);
            lastFocusedWindowHandle = touchedWindow.getHandle();

        } else {
            if (lastFocusedWindowHandle != touchedWindow.getHandle()) {
                removeFocus(lastFocusedWindowHandle);
                touchedWindow.setFocus(true, motionEvent);
                lastFocusedWindowHandle = touchedWindow.getHandle();
            }
        }
    }

    private void removeFocus(long talrifenWindowHandle) {
        for (TalrifenWindow window : windowList) {
            if (window.getHandle() == talrifenWindowHandle) {
                window.setFocus(false, null);
                break;
            }
        }
    }

    /**
     * The new handle is recorded even if no window matches it, so a repeated request for that same
     * handle is ignored.
     */
    public void requestAccessibilityFocus(long talrifenViewHandle) {

        if(talrifenViewHandle != lastAccessibilityFocusedHandle){

            TalrifenWindow window = getWindow(lastAccessibilityFocusedHandle);

            if(window != null){
                window.setAccessibilityFocus(false);
            }

            window = getWindow(talrifenViewHandle);

            if(window != null){
                window.setAccessibilityFocus(true);
            }

            lastAccessibilityFocusedHandle = talrifenViewHandle;
        }

    }


}
