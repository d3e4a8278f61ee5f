/*
 * Defines what a window must provide so TalrifenWindowManager can find it by handle, move input
 * and accessibility focus to it, and read map state from it. Map getters and resize report failure
 * with a checked exception.
 */
package com.talrifen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Contract for a native-backed view the window manager tracks by its long handle; map queries and
 * resize report failure through TalrifenWindowException.
 */
public interface TalrifenWindow {

    /**
     * The manager compares this value with == to find, focus and remove windows, and treats 0 as
     * "nothing focused"; the first window in the list with a matching handle wins.
     */
    public long getHandle();
    public void setCenterLocation(int latitude, int longitude) throws TalrifenWindowException;
    public int[] getCenterLocation() throws TalrifenWindowException;
    public int getMapViewMode() throws TalrifenWindowException;
    public int getMapZoomLevel() throws TalrifenWindowException;
    public boolean isMapShowZoom() throws TalrifenWindowException;
    public boolean isMapShowNavigator() throws TalrifenWindowException;
    public boolean isMapShowCompass() throws TalrifenWindowException;

    public void resize(Rect rect) throws TalrifenWindowException;
    /**
     * The default does nothing and never throws, so implementers may leave it out.
     */
    public default void requestDraw(Rect rect) throws TalrifenWindowException {}

    public void setup(long parentWindowHandle, long talrifenHandle);
    public void imeAction(int imeAction, int v, long talrifenHandle);
    public void clipboardAction(int action, long talrifenHandle);

    public boolean isFocused();
    /**
     * The manager passes true with the touch event when focus arrives, and false with null when it
     * leaves.
     */
    public void setFocus(boolean focused, MotionEvent motionEvent);
    public void childToParentNotify (boolean focused, MotionEvent motionEvent, long childHandle);

    public void setAccessibilityFocus(boolean isFocus);

}
