/*
 * Hosts a natively rendered window inside Android's view tree and forwards its input to native
 * code. Construction builds a fixed chain: TalrifenView holds a TalrifenRenderer scroll view,
 * which holds a TalrifenContainer, which holds the TalrifenSurfaceView whose holder surface is
 * handed to native code through setSurface; a pass-through DummyView and three selection-handle
 * images sit above the renderer. Touch, gesture, key, IME and clipboard input becomes native
 * calls, many of them posted through ThreadUtils.runOnPlatformThread with copied MotionEvents. A
 * Choreographer frame callback on the surface view keeps calling requestAnimationFrame and
 * drawWindow while the renderer's vsync flag stays set; onResume, onPause and onDestroy toggle
 * that flag under the renderer's lock. setup must supply the native handles before handle-based
 * calls, and drawing does nothing until the application is set and initialized.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.TalrifenApplication;
import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.CustomBaseInputConnection;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.systemUI.TalrifenDatePicker;
import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.webview.TalrifenWebView;

/**
 * Platform window for talrifen contents
 */

@SuppressLint("NewApi")
public class TalrifenView extends FrameLayout implements TalrifenWindow
{
    private static final String LOG_TAG = "TalrifenView";

    /**
     * Full-size overlay added above the renderer in initPlatformView. A FrameLayout offers touches
     * to its last-added children first, and this view's onTouchEvent returns false, so it does not
     * consume a touch and each gesture it sees goes on to the renderer beneath it.
     */
    public class DummyView extends View {

        public DummyView(Context context)
        {
            super(context);
            
        }
        public DummyView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public DummyView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return false;
            
       }

    }
    /**
     * Surface view the native renderer draws into
     */
    public class TalrifenSurfaceView extends SurfaceView implements Choreographer.FrameCallback {

        /**
         * Set once by initView. doFrame, onMeasure and getMainView all reach the TalrifenView
         * through it, and onMeasure and doFrame dereference it without a null check, so initView
         * has to run before the first measure pass or frame callback.
         */
        protected TalrifenRenderer renderer;
        /**
         * True only when the reported device name and the OS version both match the fixed strings,
         * compared case-insensitively. Both onMeasure methods use it to replace a measured height
         * of 0 with the screen height minus the status bar; on any other device a 0 height is
         * kept.
         */
        private boolean isExceptedDevice = SystemManager.getDevicename().equalsIgnoreCase("EF500") && SystemManager.getOsVersion().equalsIgnoreCase("5.1.1");

        public TalrifenSurfaceView(Context context)
        {
            super(context);
        }

        public TalrifenSurfaceView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public TalrifenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Timestamp doFrame uses to skip a repeated frame time. It is only assigned while it is
         * still 0, so it keeps the first frame's timestamp, and later frames are compared against
         * that value.
         */
        private long lastFrameTimeNanos;
        /**
         * Choreographer.getInstance returns the instance bound to the calling thread's Looper, so
         * initView must run on a Looper thread, here the thread that builds the view.
         */
        private Choreographer choregrapher;

        private AccessibilityManager.AccessibilityStateChangeListener accessibilityStateListener;
        private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

        /**
         * Wires the surface view to its renderer and sets up accessibility. Both listeners react
         * to any change by calling updateAccessibilityStatus. The closing call creates the helper
         * right away instead of waiting for a change, so the delegate is in place even when
         * accessibility is already on at startup.
         */
        protected void initView(TalrifenRenderer renderer)
        {
            this.renderer = renderer;
            choregrapher = Choreographer.getInstance();

            //AccessibilityManager 상태 변경 리스너 등록
            final AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityStateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean enabled) {
                    updateAccessibilityStatus();
                }
            };
            // The manager keeps this listener until removeAccessibilityListeners runs, which
            // TalrifenView.onDestroy calls; without onDestroy both listeners stay registered.
            am.addAccessibilityStateChangeListener(accessibilityStateListener);
            //touchExplorationState 상태 변경 리스너 등록
            if (Build.VERSION.SDK_INT >= 19) {
                touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
                    @Override
                    public void onTouchExplorationStateChanged(boolean enabled) {
                        updateAccessibilityStatus();
                    }
                };
                am.addTouchExplorationStateChangeListener(touchExplorationListener);
            }
            updateAccessibilityStatus();
        }

        /**
         * Unregisters what initView added. Each field is nulled after removal, so a second call
         * does nothing. The API 19 check repeats the one used at registration, because the
         * touch-exploration listener only exists from that level on.
         */
        private void removeAccessibilityListeners()
        {
            AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityStateListener != null) {
                am.removeAccessibilityStateChangeListener(accessibilityStateListener);
                accessibilityStateListener = null;
            }
            if (touchExplorationListener != null && Build.VERSION.SDK_INT >= 19) {
                am.removeTouchExplorationStateChangeListener(touchExplorationListener);
                touchExplorationListener = null;
            }
        }

        private TalrifenViewAccessHelper accessibilityHelper;
        /**
         * Creates the accessibility helper at most once and installs it as the view's delegate.
         * The enabled flag passed to the listeners is not consulted: after the first call on API
         * 16 or later the helper exists and later calls change nothing. Below API 16 the helper
         * stays null, which is why every caller of getAccessibilityHelper checks for null.
         */
        public void updateAccessibilityStatus() {
            if (accessibilityHelper == null && android.os.Build.VERSION.SDK_INT >= 16) {
                accessibilityHelper = new TalrifenViewAccessHelper(this);
                ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
            }
        }

        public TalrifenViewAccessHelper getAccessibilityHelper() {
            return accessibilityHelper;
        }

        /**
         * A Choreographer frame callback fires once per post, so continuous drawing depends on
         * doFrame posting itself again; onResume makes the first post.
         */
        public void postCallbackVsync() {
            choregrapher.postFrameCallback(this);
        }

        public void removeCallbackVsync() {
            choregrapher.removeFrameCallback(this);
        }

        /**
         * Per-frame driver. The vsync flag is read under the renderer's monitor because onPause,
         * onResume and onDestroy change it under the same lock. The re-post happens before the
         * timestamp check, so the chain keeps running even when this frame is skipped. Once the
         * flag is false no new post is made and the loop ends after this frame.
         * requestAnimationFrame runs on this thread, while drawWindow posts the paint to the
         * platform thread.
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            boolean vsyncActivate = false;
            synchronized(renderer)
            {
                vsyncActivate = renderer.getVsyncActivate();
            }
            if(vsyncActivate)
                postCallbackVsync();

            // Example: the first frame arrives at 1000 ns while lastFrameTimeNanos is 0, so 1000
            // is recorded and the frame is drawn. A frame at 17000 differs from 1000 and is drawn
            // too; only a frame reporting exactly 1000 again returns here.
            if(frameTimeNanos == lastFrameTimeNanos)
                return;

            if(lastFrameTimeNanos == 0L)
            {
                lastFrameTimeNanos = frameTimeNanos;
            }
            renderer.talrifenView.requestAnimationFrame();
            renderer.talrifenView.drawWindow(null);
        }

        /**
         * Chooses the surface's measured size so that a soft keypad does not shrink it. A width
         * change larger than the system-bar allowance under an EXACTLY spec counts as rotation. A
         * large height change, or a main view shorter than this surface, counts as a keypad. When
         * the height spec is flexible and a keypad is detected, the height is held at the
         * container's size instead of taking the smaller offered height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Allowance below which size changes are treated as system bars rather than as
            // rotation or keypad. The navigation bar is added to it after the unchanged-size check
            // below.
            int ignoreGap = SystemManager.getStatusBarSize(); //status bar, IME title;

			if( height == 0 && isExceptedDevice) {
				height = SystemManager.getScreenInfo()[1] - ignoreGap;
			}
            
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            int containerWidth = renderer.container.getWidth();
            int containerHeight = renderer.container.getHeight();

            // Nothing moved since the last layout, so the offered size is accepted without running
            // the rotation and keypad checks.
            if ((width == currentWidth) && (height == currentHeight))
            {
                setMeasuredDimension(width, height);
                return;
            }

            int navigationBarSize = SystemManager.getNavigationBarSize();
            if (Build.VERSION.SDK_INT >= 24) {
                // count the navigation bar only when it is shown or has a size
                if (SystemManager.getNavigationBarStatus() || navigationBarSize > 0) {
                    ignoreGap += navigationBarSize;
                }
            } else {
                ignoreGap += navigationBarSize;
            }
            boolean rotation = false;
            // Example: current width 1080 and offered width 1920 in EXACTLY mode give a gap of
            // 840; with a 200-pixel allowance that counts as rotation. A change of 100 pixels
            // would be taken as a bar appearing and ignored. An offered width of 0 never counts.
            if (widthMode == MeasureSpec.EXACTLY)
            {
                if (width != 0 && width != currentWidth)
                {
                    int gap = Math.abs(width - currentWidth);

                    if (gap > ignoreGap)
                        rotation = true;
                }
            }

            // keypadHeight is a TalrifenView field shared with the container's onMeasure, so a
            // height found by either view is reused by both in the fallback check below. Here it
            // is the amount by which this surface is taller than the main TalrifenView, recorded
            // only when that amount exceeds the allowance.
            boolean keypad = false;
            int maineViewHeight = getMainView().getHeight();
            int _height = currentHeight - maineViewHeight;

            if (currentHeight > maineViewHeight && _height > ignoreGap)
            {
                keypad = true;

                keypadHeight = _height;
            }

            // Without rotation, any height change beyond the allowance is taken as the keypad
            // opening or closing.
            if (!rotation)
            {
                int gap = Math.abs(height - currentHeight);

                if (gap > ignoreGap)
                {
                    keypad = true;
                }

            }

            // Fallback for small changes. Example with keypadHeight 800: current 2000 and offered
            // 1200 give 2000 >= 2000, so keypad. With no recorded height the drop must reach 15%
            // of the current height: current 2000 needs an offered height of 1700 or less.
            if(!rotation && !keypad) {
                if (keypadHeight > 0) {
                    if (currentHeight >= height + keypadHeight) {
                        keypad = true;
                    }
                } else {
                    if (currentHeight >= height + (currentHeight * 0.15)) {
                        keypad = true;
                    }
                }
            }

            // Only flexible height specs are adjusted; with EXACTLY the parent's height stands.
            // After rotation with a keypad, the container's old width, less the allowance, becomes
            // the new height. Otherwise the container's current height is kept.
            switch (heightMode)
            {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.UNSPECIFIED:

                    if (keypad)
                    {
                        if (containerWidth != 0 && rotation)
                            height = containerWidth - (ignoreGap);
                        else
                            height = containerHeight;
                    }
                    break;
                 
            }

            // Short side over long side, so the value is at most 1 whichever way the screen is
            // held; 1080 by 1150 gives about 0.94. If both sides are 0, height >= width picks the
            // first branch and 0 divided by 0.0 is NaN, which fails the comparison below.
            double ratio = 0;
            if (height >= width) {
            	ratio = width/(double)height;
            } else {
            	ratio = height/(double)width;
            }
            if (ratio > 0.9) {
            	//가로, 세로 비율이 0.9보다 크고, 키패드가 DropDown 이면서 올라오지 않은 상태
            	if (!KeypadManager.getInstance().isVisible()) {
            		height = renderer.talrifenView.getHeight();
				}
            }
            
            setMeasuredDimension(width, height);
        }

        /**
         * Touches are not consumed here; the container around this view handles them and forwards
         * them.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return false;
        }
        
        /**
         * Null until initView has supplied the renderer.
         */
        public TalrifenView getMainView() {
            if(renderer != null){
                return renderer.talrifenView;
            }
            return null;   
        }
        
    }

    /**
     * Talrifen container
     */
    protected class TalrifenContainer extends FrameLayout
    {
        /**
         * Both are set once by initContainer, which creates the surface view. onMeasure reads
         * surfaceView without a null check, so initContainer must run before the first measure.
         */
        protected TalrifenSurfaceView surfaceView;
        protected TalrifenRenderer renderer;

        private int spaceWidth = 0;
        private int spaceHeight = 0;
        
        /**
         * Drag tracking for onInterceptTouchEvent. activePointerId is -1 when no gesture is
         * tracked. ACTION_DOWN stores the pointer and the start point, and ACTION_UP or
         * ACTION_CANCEL clears the pointer. Move distances are measured from the start point,
         * which is not updated during moves.
         */
        private int touchSlop = 0;
        private int activePointerId = -1;
        private int lastMotionX = 0;
        private int lastMotionY = 0;

        public TalrifenContainer(Context context)
        {
            super(context);
        }

        public TalrifenContainer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public TalrifenContainer(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Creates the surface view, binds it to the same renderer, and fills this container with
         * it, anchored top-left. The touch slop is the platform's scaled minimum drag distance;
         * onInterceptTouchEvent ignores drags shorter than it.
         */
        protected void initContainer(TalrifenRenderer renderer)
        {
            this.renderer = renderer;

            // create a surface view
            surfaceView = new TalrifenSurfaceView(getContext());
            surfaceView.initView(renderer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            this.addView(surfaceView, params);

            // Create a touch slop
            final ViewConfiguration vc = ViewConfiguration.get(getContext());
            touchSlop = vc.getScaledTouchSlop();
        }

        /**
         * Reports each new size to native code through TalrifenView.resize. A width or height of
         * 0, as when the view collapses, makes resize throw. The exception is printed here and not
         * passed on, so layout continues and native code does not get that size.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // resize the native window to the new size
            if ((w != oldw) || (h != oldh))
            {
                try
                {
                    // get screen size
                    int[] screensize = SystemManager.getScreenInfo();

                    // calculate the space width and height
                    spaceWidth = screensize[0] - w;
                    spaceHeight = screensize[1] - h + SystemManager.getNavigationBarSize();

                    Rect rect = new Rect(0, 0, w, h);

                    renderer.talrifenView.resize(rect);
                }
                catch (TalrifenWindowException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs the same rotation and keypad detection as the surface view's onMeasure and shares
         * keypadHeight with it. In the keypad case, though, it keeps this container's own current
         * height, or its current width less the allowance after rotation.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int ignoreGap = SystemManager.getStatusBarSize(); //status bar, IME title;

			if( height == 0 && surfaceView.isExceptedDevice) {
				height = SystemManager.getScreenInfo()[1] - ignoreGap;
			}
            
            int currentWidth = getWidth();
            int currentHeight = getHeight();

            if ((width == currentWidth) && (height == currentHeight))
            {
                setMeasuredDimension(width, height);
                return;
            }

            int navigationBarSize = SystemManager.getNavigationBarSize();
            if (Build.VERSION.SDK_INT >= 24) {
                // count the navigation bar only when it is shown or has a size
                if (SystemManager.getNavigationBarStatus() || navigationBarSize > 0) {
                    ignoreGap += navigationBarSize;
                }
            } else {
                ignoreGap += navigationBarSize;
            }
            boolean rotation = false;
            if (widthMode == MeasureSpec.EXACTLY)
            {
                if (width != 0 && width != currentWidth)
                {
                    int gap = Math.abs(width - currentWidth);

                    if (gap > ignoreGap)
                        rotation = true;
                }
            }

            boolean keypad = false;
            int maineViewHeight = getMainView().getHeight();
            int _height = currentHeight - maineViewHeight;

            if (currentHeight > maineViewHeight && _height > ignoreGap)
            {
                keypad = true;
                keypadHeight = _height;
            }

            if (!rotation)
            {
                int gap = Math.abs(height - currentHeight);

                if (gap > ignoreGap)
                {
                    keypad = true;
                }

            }

            if(!rotation && !keypad) {
                if (keypadHeight > 0) {
                    if (currentHeight >= height + keypadHeight) {
                        keypad = true;
                    }
                } else {
                    if (currentHeight >= height + (currentHeight * 0.15)) {
                        keypad = true;
                    }
                }
            }

            switch (heightMode)
            {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.UNSPECIFIED:

                    if (keypad)
                    {
                        if (currentWidth != 0 && rotation)
                            height = currentWidth - (ignoreGap);
                        else
                            height = currentHeight;
                    }
                    break;

            }

            setMeasuredDimension(width, height);
        }

        /**
         * Hit test in this container's coordinates against the child's layout box. Only VISIBLE
         * children can be hit, and the right and bottom edges are exclusive: for a child spanning
         * left 0 to right 100, x 99 is inside and x 100 is not.
         */
        private boolean inChild(View child, int x, int y) {
            if (child.getVisibility() == View.VISIBLE) {
                if (y >= child.getTop() &&
                    y < child.getBottom() &&
                    x >= child.getLeft() &&
                    x < child.getRight()) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Decides whether this container takes a drag away from a web or plugin child. It does not
         * intercept on ACTION_DOWN, so a child under the finger receives the DOWN. On a move
         * beyond the touch slop it intercepts when the child under the finger cannot scroll
         * further in the drag direction; from then on this container's onTouchEvent sends the
         * gesture to native code.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            boolean intercepted = false;

            // ++ [selection handle]
            boolean selectionEnable = false;
            // A touch on any visible selection handle is not intercepted and skips the pointer
            // bookkeeping below, so dragging a handle stays with the handle's own listeners.
            View[] selectionViews = new View[3];
            selectionViews[0] = getSelectionHandleCenter();
            selectionViews[1] = getSelectionHandleLeft();
            selectionViews[2] = getSelectionHandleRight();
            for (View selection : selectionViews) {
                if (selection != null && selection.getVisibility() == View.VISIBLE) {
                    float x = ev.getX();
                    float y = ev.getY();
                    if (inChild(selection, (int)x, (int)y)) {
                        selectionEnable = true;
                        intercepted = false;
                        break;
                    }
                }
            }
            if (selectionEnable) {
                return intercepted;
            }
            // -- [selection handle]


            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = ev.getPointerId(0);
                    lastMotionX = (int) ev.getX();
                    lastMotionY = (int) ev.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (activePointerId == -1) {
                        break;
                    }

                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex < 0) {
                        break;
                    }

                    final int x = (int) ev.getX(pointerIndex);
                    final int y = (int) ev.getY(pointerIndex);
                    // A positive diff means the finger moved up or left. Example: down at y 500
                    // and now at y 470 gives yDiff 30; with a touch slop of 24 the vertical checks
                    // run.
                    int xDiff = lastMotionX - x;
                    int yDiff = lastMotionY - y;

                    if (Math.abs(yDiff) > touchSlop) {
                        int size = getChildCount();
                        for (int i = 0; i < size; i++) {
                            final View child = getChildAt(i);
                            // A child qualifies when the finger is on it and it is either not a
                            // plugin view or its native element reports that it can scroll in this
                            // direction. For a plugin view, that handle check is combined below
                            // with Android's own canScrollVertically.
                            if (inChild(child, x, y) && (!(child instanceof TalrifenPluginView)
                                    || TalrifenElementUtils.canScrollVertically(((TalrifenPluginView) child).getHandle(), yDiff, true))) {
                                // For a web view the drag is taken when the page already sits at
                                // the edge it is being pushed toward, or when isPacked reports
                                // true; otherwise the web view keeps the gesture.
                                if (child instanceof TalrifenWebView) {
                                    TalrifenWebView webbrowser = (TalrifenWebView)child;
                                    //edge에 닿은 상사에서 손을 움직인 방향으로 움직이때, 현재위치에서 이동시킨다
                                    // bottom > 0 아래로 top <0 위로 
                                    if( yDiff >= 0 && webbrowser.isEdgeBottom() ) {
                                        intercepted = true;
                                        break;
                                    } else if( yDiff <= 0 && webbrowser.isEdgeTop() ) {
                                        intercepted = true;
                                        break;
                                    }

                                    if( webbrowser.isPacked() ) {
                                        intercepted = true;
                                        break;
                                    }

                                } else if (child instanceof TalrifenPluginView && !child.canScrollVertically(yDiff)) {
                                    // A plugin view that Android reports cannot scroll in the drag
                                    // direction gives the gesture up to this container.
                                    intercepted = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Horizontal checks run only if the vertical pass did not intercept, so the
                    // vertical rules decide first for a diagonal drag.
                    if (!intercepted && Math.abs(xDiff) > touchSlop) {
                        int size = getChildCount();
                        for (int i = 0; i < size; i++) {
                            final View child = getChildAt(i);
                            if (inChild(child, x, y) && (!(child instanceof TalrifenPluginView)
                                    || TalrifenElementUtils.canScrollHorizontally(((TalrifenPluginView) child).getHandle(), xDiff, true))) {
                                if (child instanceof TalrifenWebView) {
                                    TalrifenWebView webbrowser = (TalrifenWebView)child;
                                    //edge에 닿은 상사에서 손을 움직인 방향으로 움직이때, 현재위치에서 이동시킨다
                                    // right > 0 우(왼쪽에서 오른쪽으로손이동) left <0 좌(오른쪽에서 왼쪽으로 손이동)
                                    if( xDiff >= 0 && webbrowser.isEdgeRight() ) {
                                        intercepted = true;
                                        break;
                                    } else if( xDiff <= 0 && webbrowser.isEdgeLeft() ) {
                                        intercepted = true;
                                        break;
                                    }

                                    if( webbrowser.isPacked() ) {
                                        intercepted = true;
                                        break;
                                    }

                                } else if (child instanceof TalrifenPluginView && !child.canScrollHorizontally(xDiff)) {
                                    intercepted = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    activePointerId = -1;
                    break;
                }
            }
            return intercepted;
        }

        /**
         * True between a DOWN seen here and the matching UP or CANCEL.
         * TalrifenView.sendMotionEvent and sendGestureEvent also read and set it: a MOVE that
         * reaches them while it is false is sent as a DOWN, so a gesture reaching native code that
         * way starts with DOWN.
         */
        private boolean startedTouchEvent = false;

        /**
         * Entry point for touches on the native content. Composition is finished and window focus
         * is updated before anything is forwarded. Most events reach native code through the
         * GestureDetector's listener. The raw event is sent as well only for an UP or CANCEL the
         * detector did not handle, and for every event while more than one pointer is down. It
         * always returns true, so this container keeps receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            int touchPointerCount = event.getPointerCount();
            
            KeypadManager.getInstance().forceFinishIfComposing();
            TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);

            if (getAccessibilityHelper() != null) {
                // 접근성 사용시 hover out
                getAccessibilityHelper().performActionForVirtualViewId(0, 0, null);

                // With an accessibility helper, a CANCEL is rewritten in place to an UP at 0,0
                // before the detector sees it. The local action still holds CANCEL, so the switch
                // at the end handles it as a cancel.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    event.setAction(MotionEvent.ACTION_UP);
                    event.setLocation(0.0f,0.0f);
                }
            }

            // The detector is the first operand, so it sees every event, even during multi-touch.
            // Example: a two-finger pinch has a pointer count of 2, so each of its events is sent
            // raw here as well as through whatever the detector's callbacks send. A CANCEL sent
            // here is relabelled UP, so native code receives a finished gesture.
            if ((!detector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) || touchPointerCount > 1) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    event.setAction(MotionEvent.ACTION_UP);                    
                }
                renderer.talrifenView.sendMotionEvent(event);
            }

            // ++ [selection handle]
            renderer.talrifenView.selectionHandles.parentEvent(event);
            // -- [selection handle]

            switch (action)
            {                
                case MotionEvent.ACTION_DOWN:
                    startedTouchEvent = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    startedTouchEvent = false;
                    break;
            }

            return true;
        }


        /**
         * Lets the accessibility helper map the hover to virtual views, then asks the window
         * manager to give accessibility focus to this TalrifenView's native handle. Normal hover
         * dispatch continues afterwards either way, and each hover event is logged.
         */
        @Override
        protected boolean dispatchHoverEvent(MotionEvent event) {
            Log.d(LOG_TAG, "dispatchHoverEvent");
            if (getAccessibilityHelper() != null) {
                getAccessibilityHelper().dispatchHoverEvent(event);
                TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
            }
            return super.dispatchHoverEvent(event);
        }

        public TalrifenView getMainView() {
            if(renderer != null){
                return renderer.talrifenView;
            }
            return null;
        }

        public TalrifenSurfaceView getSurfaceview() {
            if (surfaceView != null) {
                return surfaceView;
            }
            return null;
        }

        /**
         * The helper belongs to the surface view. It is null before initContainer and on API
         * levels below 16.
         */
        public TalrifenViewAccessHelper getAccessibilityHelper() {
            if (surfaceView != null) {
                return surfaceView.accessibilityHelper;
            }
            return null;
        }
    }


    /**
     * Talrifen renderer
     */
    public class TalrifenRenderer extends ScrollView implements SurfaceHolder.Callback2
    {
        /**
         * talrifenView is the owning view, and initRenderer creates container. Once
         * initPlatformView has run, TalrifenView.renderer refers to this same object.
         */
        protected TalrifenView talrifenView;
        protected TalrifenContainer container;
        
        private int touchSlop = 0;
        private int activePointerId = -1;
        private int lastMotionX = 0;
        private int lastMotionY = 0;
        /**
         * The scroll listener sets these. Each is true whenever the scroll view cannot move
         * further in at least one direction of that axis, including content that fits and cannot
         * scroll at all. onTouchEvent forwards touches to native code while reachedVerticalEdge is
         * true.
         */
        private boolean reachedVerticalEdge = false;
        private boolean reachedHorizonEdge = false; 

        /**
         * Frame-loop switch read by TalrifenSurfaceView.doFrame. The accessors are not
         * synchronized themselves; each caller in this class holds this renderer's monitor around
         * them.
         */
        private boolean vsyncActivate = false;

        public TalrifenRenderer(Context context)
        {
            super(context);
        }

        public TalrifenRenderer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public TalrifenRenderer(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Builds the rest of the view chain. It sets this scroll view to stretch its content and
         * show an overlay scrollbar, creates the container and its surface view, sets a 32-bit
         * RGBA surface format, and registers this renderer for surface callbacks. initPlatformView
         * calls it once, right after constructing the renderer.
         */
        protected void initRenderer(TalrifenView talrifenView)
        {
            this.talrifenView = talrifenView;

            // Create a touch slop
            final ViewConfiguration vc = ViewConfiguration.get(getContext());
            touchSlop = vc.getScaledTouchSlop();

           this.setFillViewport(true);
            this.setSmoothScrollingEnabled(true);
            this.setVerticalScrollBarEnabled(true);
            this.setScrollbarFadingEnabled(true);
            this.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

            // create a container
            container = new TalrifenContainer(getContext());
            container.initContainer(this);

            // setup the surfaceview
            SurfaceHolder holder = container.surfaceView.getHolder();
            // Both branches set the same format. firstView is static, so it is cleared by the
            // first TalrifenView created in the process.
            if (firstView)
            {
                holder.setFormat(PixelFormat.RGBA_8888);
                firstView = false;
            }
            else
            {
                holder.setFormat(PixelFormat.RGBA_8888);
            }

            // This renderer registers as the holder's callback, so surface lifecycle events reach
            // talrifenView.setSurface.
            holder.addCallback(this);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            this.addView(container, params);

            // Create a scroll change listener
            final ScrollView scrollView = this;
            // Recomputes the edge flags after each scroll. Example: at the top,
            // canScrollVertically(-1) is false, so reachedVerticalEdge becomes true; in the middle
            // both directions are possible and it becomes false.
            this.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
            {
                public void onScrollChanged()
                {
                    if ( scrollView.canScrollVertically(1) 
                        && scrollView.canScrollVertically(-1)) {
                        reachedVerticalEdge = false;
                    } else {
                        reachedVerticalEdge = true;
                    }
                    if ( scrollView.canScrollHorizontally(1) 
                        && scrollView.canScrollHorizontally(-1) ) {
                        reachedHorizonEdge = false;
                    } else {
                        reachedHorizonEdge = true;
                    }
                }
            });
        }

        protected TalrifenSurfaceView getSurfaceView(){
            return container.surfaceView;
        }

        public boolean getVsyncActivate(){
            return vsyncActivate;
        }

        public void activateVsync(){
            vsyncActivate = true;
        }

        public void inactivateVsync(){
            vsyncActivate = false;
        }

        /**
         * Keeps accessibility focus and the focused element visible when the renderer is resized.
         * With an accessibility helper, a height increase of more than 200 pixels while the keypad
         * toggle is set restores edit focus and clears the toggle. A width change from a non-zero
         * width resets the helper's scroll. The rest of the method decides how to scroll.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            if (container != null && container.surfaceView != null) {
                if (container.getAccessibilityHelper() != null) {
                    int diffHeight = h - oldh;
                    if (talrifenView.keypadManager.getToggle() && diffHeight > 200) { //Keypad show event 
                        container.getAccessibilityHelper().setRestoreEditFocus(true);
                        container.getAccessibilityHelper().requestAccessibilityFocus();

                        talrifenView.keypadManager.setToggle(false);
                    }
                    if (oldw != 0 && w != oldw) {
                        container.getAccessibilityHelper().resetScroll();
                    }
                }

                // If the renderer is at least as large as the surface in both directions, nothing
                // is hidden, so only plugin positions are refreshed.
                if (getWidth() >= container.surfaceView.getWidth() && getHeight() >= container.surfaceView.getHeight()) {  
                    updatePluginView();                
                }
                else if (container != null && container.surfaceView != null && getHeight() != container.surfaceView.getHeight()) {
                    // Example for a renderer 900 high over a 1200-high surface: two thirds of the
                    // height is 600 by integer division (900 / 3 * 2). An element top at 1000
                    // gives an offset of 400, clamped to 1200 - 900 = 300. An element in the upper
                    // two thirds, or a null rect, leaves the offset at 0 and scrolls to the top.
                    // With no focused element no scroll happens.
                    int offset = 0;             

                    long focusedElementHandle = TalrifenElementUtils.getFocusedElementHandle(getHandle()); // Main View Handle 
                    if (focusedElementHandle != 0) {
                        Rect rect = TalrifenElementUtils.getRealBoundRect(focusedElementHandle);
                        // focusedElement가 화면 밖에 있을 경우 사용자에게 focusedElement를 보이게 한다.
                        if(rect != null && rect.top > (getHeight()/ 3)*2 ) {
                            offset = rect.top - (getHeight() / 3)*2 ; // scroll y value
                            if(offset > container.surfaceView.getHeight() - getHeight()) {
                                offset = container.surfaceView.getHeight() - getHeight();
                            }
                        }

                        int scroll_y = offset;                
                        // renderer resolves to TalrifenView's field, which holds this renderer, so
                        // this scrolls this view.
                        renderer.smoothScrollTo(getScrollX(), scroll_y);
                    }                    
                }
                else {
                    // The heights match but the width is smaller than the surface's, and the view
                    // is scrolled back to the top.
                    renderer.smoothScrollTo(getScrollX(), 0);                    
                }
            }

            // Refreshes the keypad name while the soft keypad is showing; the ScrollView's own
            // handling runs last.
            if (talrifenView.keypadManager != null) { 
                if (isVisibleSoftInputKeypad()) {
                    talrifenView.keypadManager.setKeypadName();
                }
            }
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Set when a gesture starts on a native text-area node. While it is set, onTouchEvent
         * sends every event straight to native code and returns before the ScrollView handles it,
         * so the drag does not scroll. UP or CANCEL clears it.
         */
        boolean firstTouchedNodeIsTextArea = false;
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            switch( action ) {
                case MotionEvent.ACTION_DOWN: {
                    Point pt = new Point( (int)(ev.getX()), (int)(ev.getY()) );
                    long hoverHandle = TalrifenElementUtils.hitTest(container.renderer.talrifenView.getHandle(), 0, pt);
                    if(TalrifenElementUtils.isTextAreaNode(hoverHandle)) {
                        // a touch starting on a text area is forwarded directly to the native view
                        firstTouchedNodeIsTextArea = true;
                        TalrifenView.this.completeCompositeChar();

                        container.renderer.talrifenView.sendMotionEvent(ev);
                    }
                    break;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * Text-area gestures are forwarded and skip scrolling. Otherwise the ScrollView scrolls,
         * and at a vertical edge the event also goes to native code. The return value is always
         * false.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            
            switch( action ) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    activePointerId = -1;
                    if(firstTouchedNodeIsTextArea) {
                        firstTouchedNodeIsTextArea = false;
                        container.renderer.talrifenView.sendMotionEvent(event);
                        return false;
                    }
                    break;
                }
            }
            if(firstTouchedNodeIsTextArea) {
                container.renderer.talrifenView.sendMotionEvent(event);
                return false;
            }
            
            if (reachedVerticalEdge) {
                container.renderer.talrifenView.sendMotionEvent(event);
            }

            super.onTouchEvent(event);
            return false;
        }

        /**
         * Android calls surfaceChanged at least once after creation, so passing the surface here
         * also covers the first creation, and surfaceCreated is left empty. Each later size or
         * format change hands the holder's surface over again.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            talrifenView.setSurface(holder.getSurface());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
        }

        /**
         * Passing null tells native code the surface is gone; setSurface posts the call to the
         * platform thread.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            talrifenView.setSurface(null);
        }

        /**
         * Repaints when Android asks, unless setDestroyed has marked the view destroyed.
         */
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder)
        {
            if (!talrifenView.isDestroyed())
            {
                talrifenView.drawWindow(null);
            }
        }

    }

    /**
     * Native window handles from setup; both are 0 until then. setFocus compares them, and hit
     * tests and focus lookups use handle.
     */
    private long handle;
    private long parentHandle;
    private SelectionHandles selectionHandles;
    private KeyCharacterMap keyMap;
    private KeypadManager keypadManager = null;
    private ClipboardContextMenu clipboardContextMenu = null;
    private Context mcontext;
    protected GestureDetector detector;
    protected TalrifenRenderer renderer = null;
    protected TalrifenApplication application;
    protected ClipChangeListener clipChangeListener = null;
    private TalrifenScreenLayout screenLayout = null;
    /**
     * One of NORMAL_STATE, SCALING_STATE or PREV_SCALING_STATE, chosen by applyScreenState on each
     * configuration change.
     */
    private int scaleState = 0;
    /**
     * Keypad height shared by both onMeasure methods. It is 0 until one of them sees the surface
     * or container exceed the main view's height by more than the system-bar allowance, and it is
     * not reset here afterwards.
     */
    private int keypadHeight;
    private boolean destroyed = false;
    private static boolean firstView = true;

    public TalrifenView(Context context)
    {
        super(context);
        initPlatformView(context);
    }

    public TalrifenView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPlatformView(context);
    }

    public TalrifenView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPlatformView(context);
    }

    protected void setApplication(TalrifenApplication application)
    {
        this.application = application;
    }

    public TalrifenApplication getApplication()
    {
        return application;
    }

    /**
     * @return KeyCharacterMap
     */
    public KeyCharacterMap getKeyMap()
    {
        return keyMap;
    }

    /**
     * @param keyMap
     *            key map
     */
    public void setKeyMap(KeyCharacterMap keyMap)
    {
        this.keyMap = keyMap;
    }

    /**
     * @return ClipChangeListener
     */
    public ClipChangeListener getClipChangeListener()
    {
        return clipChangeListener;
    }

    public void setClipChangeListener(ClipChangeListener clipChangeListener)
    {
        this.clipChangeListener = clipChangeListener;
    }

    /**
     * clipChangeListener is set in initPlatformView, so it is null here only if
     * setClipChangeListener(null) was called.
     */
    public void ClipChangeRemoveListener()
    {
        this.clipChangeListener.ClipChangeRemoveListener();
    }

    public int getScaleState()
    {
        return scaleState;
    }

    private void setScaleState(int scaleState) {
        this.scaleState = scaleState;
    }

    /**
     * Builds the whole view, and the order matters. The renderer, and with it the container and
     * surface view, must exist before it is added. The handles must be created before their
     * getters run. The three handle images are added last, so they are drawn above the renderer
     * and DummyView and are offered touches before them. screenLayout records the starting screen
     * size class here, which later configuration changes are compared against.
     */
    protected void initPlatformView(Context context)
    {
        mcontext = context;
        detector = new GestureDetector(getContext(), new GestureListener(this));
        clipChangeListener = new ClipChangeListener();
        keyMap = KeyCharacterMap.load(4);
        keypadManager = new KeypadManager(context, this);
        clipboardContextMenu = new ClipboardContextMenu(context, this);
        screenLayout = new TalrifenScreenLayout();
        renderer = new TalrifenRenderer(context);
        renderer.initRenderer(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        this.addView(renderer, params);

        DummyView dummyView = new DummyView(getContext());
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(dummyView,params1);

        
        
        initSelectionHandles();
        TalrifenWindowManager.getInstance().updateFocus(this, null);

        addView(getSelectionHandleCenter());
        addView(getSelectionHandleLeft());
        addView(getSelectionHandleRight());
    }

    /**
     * TalrifenView gestures
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Turns GestureDetector callbacks into native input. Down, scroll, fling and single tap
         * relabel the event's action in place and send it as plain motion. Double tap and long
         * press also send a gesture event with their type.
         */
        protected TalrifenView talrifenView;

        protected GestureListener(TalrifenView talrifenView)
        {
            this.talrifenView = talrifenView;
        }

        /**
         * Called for the down, the moves and the up of the second tap. Each is sent as a
         * double-tap gesture, and the up is also sent as a motion event, so the gesture ends with
         * an UP.
         */
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            talrifenView.sendGestureEvent(e, Constant.DROID_GESTURE_DBTAP); // double tap

            if (e.getAction() == MotionEvent.ACTION_UP)
            {
                e.setAction(MotionEvent.ACTION_UP);
                talrifenView.sendMotionEvent(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            talrifenView.sendGestureEvent(e, Constant.DROID_GESTURE_LONGPRESS); // long press
            super.onLongPress(e);
        }

        /**
         * A fling ends the touch, so its last event is sent as an UP. When the detector reports
         * the fling, the true returned here keeps the container from sending the raw UP again.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            e2.setAction(MotionEvent.ACTION_UP);
            talrifenView.sendMotionEvent(e2);
            return true;
        }

        /**
         * The first event of each gesture reaches native code here as a DOWN.
         */
        public boolean onDown(MotionEvent e)
        {
            e.setAction(MotionEvent.ACTION_DOWN);
            talrifenView.sendMotionEvent(e);
            return true;
        }

        /**
         * Each scroll step forwards the current event as a MOVE. The distances are not used;
         * native code works from the position.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            e2.setAction(MotionEvent.ACTION_MOVE);
            talrifenView.sendMotionEvent(e2);
            return true;
        }

        public boolean onSingleTapUp(MotionEvent e)
        {
            e.setAction(MotionEvent.ACTION_UP);
            talrifenView.sendMotionEvent(e);
            return true;
        }
    }

    /**
     * @return Talrifen renderer
     */
    public TalrifenRenderer getRenderer(){
        return this.renderer;
    }


    //++ selection handles
    private void initSelectionHandles() {
        // Must run before any getSelectionHandle* call, because those read selectionHandles
        // without a null check; initPlatformView calls it just before adding the handles.
        selectionHandles = new SelectionHandles(getContext());
        selectionHandles.setupHandlesEvent(this);
    }

    /**
     * Both this method and selectionHandleMovedPos forward handle drags straight to native code on
     * the calling thread, unlike the motion and key paths, which post to the platform thread.
     */
    public void selectionHandleCenterDragging(boolean drag) {
        sendSelectionHandleCenterDragging(drag);
    }
    public void selectionHandleMovedPos(int x, int y, int type) {
        sendSelectionHandleMovedPos(x, y, type);
    }

    public SelectionHandles getSelectionHandles() {
        return selectionHandles;
    }

    public ImageView getSelectionHandleCenter() {
        return selectionHandles.getSelectionHandleCenter();
    }
    public ImageView getSelectionHandleLeft() {
        return selectionHandles.getSelectionHandleLeft();
    }
    public ImageView getSelectionHandleRight() {
        return selectionHandles.getSelectionHandleRight();
    }

    //-- selection handles

    public ClipboardContextMenu getClipboardContextMenu() {
        return clipboardContextMenu;
    }

    /**
     * The center caret marker is positioned only while the soft keypad is visible. Otherwise it is
     * hidden, and the GONE check skips the call when it is already gone.
     */
    public void caretInfoNotification(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline) {
        if (isVisibleSoftInputKeypad()) {
            selectionHandles.updateMiddleMarker(caretPosX, caretPosY, caretHeight, isMultiline);
        } else if (selectionHandles.getSelectionHandleCenter().getVisibility() != View.GONE) {
            selectionHandles.setVisibilitySelectionHandleCenter(false);
        }
    }

    /**
     * Enables and positions the left and right handles. The clipboard menu is shown only when
     * isEnabledSelectionHandle was false before this call, so repeated updates during a drag do
     * not reopen it; showClipboard opens it 500 ms later.
     */
    public void selectionInfoNotification(int leftX, int leftY, int rightX, int rightY, int caretHeight, boolean isMultiline) {
        boolean prevStatus = selectionHandles.isEnabledSelectionHandle();
        selectionHandles.setEnableSelectionHandleLeftRight(true);
        selectionHandles.updateSelectionHandle(leftX, leftY, rightX, rightY, caretHeight, isMultiline);
        if (!prevStatus) {
            showClipboard(true, clipboardContextMenu.isPassword());
        }
    }

    /**
     * Runs on the UI thread. SELECTION_HANDLE_MIDDLE hides the center handle,
     * SELECTION_HANDLE_LEFT_RIGHT hides both side handles, and any other type hides all three. In
     * each case an open clipboard menu is closed.
     */
    public void hideSelectionHandles(final int type) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == Constant.SELECTION_HANDLE_MIDDLE) { // center handle
                    selectionHandles.setEnableSelectionHandleCenter(false);
                    selectionHandles.setVisibilitySelectionHandleCenter(false);
                }
                else if (type == Constant.SELECTION_HANDLE_LEFT_RIGHT) { // left and right handles
                    selectionHandles.setEnableSelectionHandleLeftRight(false);
                    selectionHandles.setVisibilitySelectionHandleLeft(false);
                    selectionHandles.setVisibilitySelectionHandleRight(false);
                }
                else {
                    selectionHandles.setEnableSelectionHandleCenter(false);
                    selectionHandles.setVisibilitySelectionHandleCenter(false);
                    selectionHandles.setEnableSelectionHandleLeftRight(false);
                    selectionHandles.setVisibilitySelectionHandleLeft(false);
                    selectionHandles.setVisibilitySelectionHandleRight(false);
                }

                if (clipboardContextMenu.isVisible()) {
                    clipboardContextMenu.close();
                }
            }
        });
    }

    /**
     * Key code, source, scan code and time of the previous key-down, kept for the repeated-event
     * check in onKeyDown.
     */
    private int lastKeyCode = 0;
    private int lastSource = 0;
    private int lastScanCode = 0;
    private long lastEventTime = 0;

    /**
     * Only onKeyDown handles these two codes; onKeyUp lets them fall to its default branch.
     */
    static final int KEYCODE_SCANNER_R = 1011;
    static final int KEYCODE_SCANNER_L = 1012;
    // message 256 is key down, 257 key up, 258 character; key codes are Windows virtual key codes
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps Android key-downs to native IME messages. Composition is finished first, except for
        // shift keys, and the native key state is updated before any message is sent. Every path
        // ends by calling the superclass.
        if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) { 
            // for fix issue : keyboard keyevent / shift + text
            KeypadManager.getInstance().forceFinishIfComposing();
        }
        updateKeyState(event);

        int source = event.getSource();
        int scanCode = event.getScanCode();
        long eventTime = event.getEventTime();
        
        // ignore multi event
        if (lastKeyCode != keyCode && lastSource == source && lastScanCode == scanCode &&
                (eventTime - lastEventTime) < 1000) {
            // When a different key code arrives from the same source and scan code within 1000 ms
            // of the last key-down, a key-down with code 8 goes out before this key is handled; 8
            // is also the code KEYCODE_DEL sends below. Example: scan code 30 gives one key code
            // at 0 ms and another at 400 ms, so the second is preceded by that message. The fields
            // are then updated for the next event.
            imeAction(256, 8, 0, event);
        }
        lastKeyCode = keyCode;
        lastSource = source;
        lastScanCode = scanCode;
        lastEventTime = eventTime;

        // BACK and MENU send nothing on key-down; onKeyUp passes the whole KeyEvent to native code
        // instead.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Shift sends only the virtual key code, without the KeyEvent.
                imeAction(256, 16, 0);
                break;

            case KeyEvent.KEYCODE_ENTER:
                // ENTER sends a key-down and then a character message for 13, so native code gets
                // both.
                imeAction(256, 13, 0, event);
                // unable composing string
                imeAction(258, 13, 0, event);
                break;

            case KeyEvent.KEYCODE_TAB:
                imeAction(256, 9, 0, event);
                break;

            case KeyEvent.KEYCODE_DEL:
                imeAction(256, 8, 0, event);
                break;

            case KeyEvent.KEYCODE_FORWARD_DEL:
                imeAction(256, 46, 0, event);
                break;

            case KeyEvent.KEYCODE_ESCAPE:
                imeAction(256, 27, 0, event);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                imeAction(256, 37, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                imeAction(256, 39, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                imeAction(256, 38, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                imeAction(256, 40, 0, event);
                break;

            // If a clipboard listener exists, a scanner key re-arms it when it is enabled, so the
            // next clipboard change is typed, and handling stops here. With no listener, the case
            // falls through to the Ctrl check and then to ordinary typing.
            case KEYCODE_SCANNER_R:
                // continue
            case KEYCODE_SCANNER_L: {
                // barcode scanner keys
                if (clipChangeListener != null) {
                    if (clipChangeListener.isEnableClipChangeListener()) {
                        clipChangeListener.setClipChanged(false);
                    }
                    break;
                }
            }
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_C:
                // continue
                if (event.isCtrlPressed()) {
                    // With Ctrl held, the character is read without meta state, so Ctrl+C yields
                    // lowercase c, and it is converted to a virtual key code; results of 0 and 229
                    // are not sent. Without Ctrl these letters fall through to ordinary typing.
                    char uc_char = (char) event.getUnicodeChar(0);
                    int vkCode = CustomBaseInputConnection.ascii2keycode(uc_char);
                    if (vkCode != 0 && vkCode != 229) {
                        imeAction(256, vkCode, 0, event);
                    }
                    break;
                }
            // A printable key sends a key-down with the code point in lParam and wParam 0, then a
            // character message with the code point in wParam and no KeyEvent. getUnicodeChar
            // applies the event's own meta state and returns 0 for non-printing keys, which send
            // nothing.
            default:
                int codePoint = event.getUnicodeChar();
                if (codePoint != 0) {
                    imeAction(256, 0, codePoint, event);
                    imeAction(258, codePoint, 0);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onKeyDown with key-up messages and no character messages. BACK first cancels native
     * text selection while selection handles are enabled; BACK and MENU then send the raw
     * KeyEvent.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectionHandles.isEnabledSelectionHandle()) {
                nativeCancelSelectionText();
            }
        }

        updateKeyState(event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                sendKeyEvent(event);
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                imeAction(257, 16, 0);
                break;

            case KeyEvent.KEYCODE_ENTER:
                imeAction(257, 13, 0, event);
                break;

            case KeyEvent.KEYCODE_TAB:
                imeAction(257, 9, 0, event);
                break;

            case KeyEvent.KEYCODE_DEL:
                imeAction(257, 8, 0, event);
                break;

            case KeyEvent.KEYCODE_FORWARD_DEL:
                imeAction(257, 46, 0, event);
                break;

            case KeyEvent.KEYCODE_ESCAPE:
                imeAction(257, 27, 0, event);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                imeAction(257, 37, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                imeAction(257, 39, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                imeAction(257, 38, 0, event);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                imeAction(257, 40, 0, event);
                break;

            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_C:
                // continue
                if (event.isCtrlPressed()) {
                    char uc_char = (char) event.getUnicodeChar(0);
                    int vkCode = CustomBaseInputConnection.ascii2keycode(uc_char);
                    if (vkCode != 0 && vkCode != 229) {
                        imeAction(257, vkCode, 0, event);
                    }
                    break;
                }
            default:
                int codePoint = event.getUnicodeChar();
                if (codePoint != 0) {
                    imeAction(257, 0, codePoint, event);
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Types clipboard text into the native content as character messages. It is enabled only for
     * one device name, and only then registers with the clipboard service on construction.
     * isClipChanged blocks further typing after one clipboard change until a scanner key clears it
     * in onKeyDown.
     */
    private class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
        private ClipboardManager clipboard;
        private ClipData clip;
        private boolean isClipChanged = false;

        private boolean enableClipChangeListener = (SystemManager.getDevicename().equals("PM90"));

        protected ClipChangeListener() {
            if (enableClipChangeListener) {
                clipboard = (ClipboardManager) TalrifenView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipChangeAddListener();
                }
            }
        }

        protected void ClipChangeAddListener() {
            clipboard.addPrimaryClipChangedListener(this);
        }

        protected void ClipChangeRemoveListener() {
            if (clipboard != null) {
                clipboard.removePrimaryClipChangedListener(this);
            }
        }

        protected boolean isClipChanged() {
            return isClipChanged;
        }

        protected void setClipChanged(boolean clipChanged) {
            isClipChanged = clipChanged;
        }

        public boolean isEnableClipChangeListener() {
            return enableClipChangeListener;
        }

        public void setEnableClipChangeListener(boolean enableClipChangeListener) {
            this.enableClipChangeListener = enableClipChangeListener;
        }

        /**
         * Only the first clip item is used, and only if it has text. Each char index i sends one
         * character message with codePointAt(i), so the text 12A sends three messages.
         * isClipChanged is set even for empty text, so after any text clip later changes are
         * ignored until it is reset.
         */
        public void onPrimaryClipChanged() {
            if (!isClipChanged) {
                clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        String barcode = item.getText().toString();
                        Log.d(LOG_TAG, "OnPrimaryClipChangedListener barcode = " + barcode);

                        int length = barcode.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                imeAction(258, barcode.codePointAt(i), 0);
                            }
                        }
                        isClipChanged = true;
                    }
                }
            }
        }
    }

    /**
     * Whenever the view's bounds change, native scroll is reset with no accessibility focus id,
     * posted to the platform thread.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            resetScroll(null);
        }
    }

    /**
     * Becoming visible triggers a redraw; drawWindow does nothing until the application is
     * initialized.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE)
        {
            drawWindow(null);
        }
    }

    /**
     * Ignored until the application is set and initialized and screenLayout exists. Only the
     * size-class bits of the new configuration are used, together with the main activity's
     * multi-window state.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (application == null || !application.isInitialized() || screenLayout == null)
            return;

        int newScreen = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean multiMode = application.getMainActivity().isInMultiWindowMode();

        applyScreenState(newScreen, multiMode);
    }

    /**
     * Decides whether native content must be rescaled. Outside multi-window, a size class
     * different from both the previous and the initial one triggers a rescale; a change from
     * multi-window to multi-window always does. A rescale picks PREV_SCALING_STATE in multi-window
     * and SCALING_STATE otherwise, and resends the current surface to native code. Example:
     * starting at NORMAL, moving to LARGE gives SCALING_STATE; returning to NORMAL matches the
     * initial size and gives NORMAL_STATE.
     */
    private void applyScreenState(int newScreen, boolean multiMode) {
        TalrifenScreenLayout SLInfo = screenLayout;

        SLInfo.setMultiMode(multiMode);
        SLInfo.setNewScreen(newScreen);

        if (!SLInfo.isMultiMode()) {
            // Current screen layout != prev screen layout
            if (SLInfo.getNewScreen() != SLInfo.getCurrScreen()) {
                // Current screen layout != initial screen layout -> scale
                if (SLInfo.getNewScreen() != SLInfo.getInitScreen()) {
                    SLInfo.setChangeScale(true);
                }
            }
        }

        if (SLInfo.isMultiModeBeforeScale() && SLInfo.isMultiMode()) {
            // move multiMode -> multiMode scale
            SLInfo.setChangeScale(true);
        }

        // rescale
        if (SLInfo.isChangeScale()) {
            if (SLInfo.isMultiMode()) {
                setScaleState(PREV_SCALING_STATE);
            } else {
                setScaleState(SCALING_STATE);
            }
            setSurface(renderer.container.surfaceView.getHolder().getSurface());
            // changeScale is cleared after use, so it is false at the start of every call.
            SLInfo.setChangeScale(false);
        } else {
            setScaleState(NORMAL_STATE);
        }

        // The new values become the baseline for the next configuration change.
        SLInfo.setCurrScreen(SLInfo.getNewScreen());
        SLInfo.setMultiModeBeforeScale(SLInfo.isMultiMode());
    }

    /**
     * Values of scaleState, read by callers through getScaleState.
     */
    private final int NORMAL_STATE = 0;
    private final int SCALING_STATE = 1;
    private final int PREV_SCALING_STATE = 2;

    /**
     * Screen layout size and multi-window state
     */
    private class TalrifenScreenLayout {
        /**
         * The constructor records the size class at creation as both the initial and the current
         * one, so the first change is compared against the starting layout.
         */
        private int initScreen;
        private int currScreen;
        private int newScreen;
        private boolean multiMode = false;
        private boolean changeScale = false;
        private boolean multiModeBeforeScale = false;

        private String LOG_TAG = "NSLayout";

        private int getCurrScreen() {
            return currScreen;
        }

        private void setCurrScreen(int currScreen) {
            this.currScreen = currScreen;
        }

        private int getNewScreen() {
            return newScreen;
        }

        private void setNewScreen(int newScreen) {
            this.newScreen = newScreen;
        }

        private int getInitScreen() {
            return initScreen;
        }

        private void setInitScreen(int initScreen) {
            this.initScreen = initScreen;
        }

        private boolean isMultiMode() {
            return multiMode;
        }

        private void setMultiMode(boolean multiMode) {
            this.multiMode = multiMode;
        }

        private boolean isMultiModeBeforeScale() {
            return multiModeBeforeScale;
        }

        private void setMultiModeBeforeScale(boolean multiMode) {
            this.multiModeBeforeScale = multiMode;
        }

        private boolean isChangeScale() {
            return changeScale;
        }

        private void setChangeScale(boolean changeScale) {
            this.changeScale = changeScale;
        }

        private TalrifenScreenLayout() {
            this.initScreen = TalrifenView.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            this.currScreen = this.initScreen;
            this.multiModeBeforeScale = false;
        }
    }


    @Override
    public long getHandle()
    {
        return this.handle;
    }

    /**
     * Bounds in the parent's coordinates, as a new Rect on each call.
     */
    public synchronized Rect getRect()
    {
        return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

    /**
     * Adds the on-screen location to the view's bounds. Example: location 0,80 for a view at left
     * 0, top 0, 1080 by 1800 gives 0, 80, 1080, 1880.
     */
    public synchronized Rect getScreenRect()
    {
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        int x = location[0], y = location[1];
        Rect r = new Rect(this.getLeft() + x, this.getTop() + y, this.getWidth() + x, this.getHeight() + y);

        Log.d(LOG_TAG, "ScreenRect left = " + r.left + ", top = " + r.top + ", right = " + r.right + ", bottom = " + r.bottom);
        return r;
    }

    /**
     * Stops the frame loop. A frame callback already posted still runs once, sees the cleared flag
     * and does not post again.
     */
    public void onPause()
    {
        synchronized(this.getRenderer()) {
            this.getRenderer().inactivateVsync();
        }
    }

    /**
     * Sets the flag, then posts the first frame callback to restart the loop.
     */
    public void onResume()
    {
        synchronized(this.getRenderer()) {
            this.getRenderer().activateVsync();
        }
        renderer.getSurfaceView().postCallbackVsync();
    }

    /**
     * Stops the frame loop as onPause does, and unregisters the surface view's accessibility
     * listeners.
     */
    public void onDestroy()
    {
        synchronized(this.getRenderer()) {
            this.getRenderer().inactivateVsync();
        }
        renderer.getSurfaceView().removeAccessibilityListeners();
    }

    public synchronized Surface getSurface()
    {
        Surface surface = null;
        surface = renderer.getSurfaceView().getHolder().getSurface();
        return surface;
    }

    public boolean isVisibility()
    {
        return (this.getVisibility() == View.VISIBLE);
    }

    /**
     * Applies the change on the UI thread through Visibilityrun; the argument is captured when the
     * runner is built.
     */
    public synchronized void setVisibility(boolean visibility) throws TalrifenWindowException
    {
        Log.d(LOG_TAG, "visibility = " + visibility);

        Visibilityrun runner = new Visibilityrun(this, visibility);

        ThreadUtils.runOnUiThread(runner);
    }

    /**
     * Must run before handle-based calls. It stores the native handles, registers this window with
     * the window manager and, once the surface view exists, hands its surface to native code.
     */
    @Override
    public void setup(long handle, long parentHandle)
    {
        this.handle = handle;
        this.parentHandle = parentHandle;
        TalrifenWindowManager.getInstance().addWindow(this);

        if (this.renderer != null && this.renderer.container != null && this.renderer.container.surfaceView != null) {
            setSurface(this.renderer.container.surfaceView.getHolder().getSurface());
        }
    }

    /**
     * Passes a positive size to native code on the calling thread. A zero or negative width or
     * height throws instead, which TalrifenContainer.onSizeChanged catches.
     */
    @Override
    public void resize(Rect rect) throws TalrifenWindowException
    {
        if (rect.width() > 0 && rect.height() > 0)
        {
            this.sendViewSize(rect.width(), rect.height());
        }
        else
        {
            throw new TalrifenWindowException("invalid width or height");
        }
    }

    /**
     * Posted to the UI thread: plugin positions are refreshed first, then the view is invalidated.
     */
    public void invalidateRect() throws TalrifenWindowException
    {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePluginView();
                invalidate();
            }
        });
    }
    /**
     * Moves only the container's direct children that are plugin views. A failure in one is
     * printed and the loop goes on with the rest.
     */
    public void updatePluginView() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (renderer != null && renderer.container != null) {
                    int size = renderer.container.getChildCount();

                    for (int i = 0; i < size; i++) {
                        View view = renderer.container.getChildAt(i);

                        if (view != null && view instanceof TalrifenPluginView) {
                            TalrifenPluginView pluginView = (TalrifenPluginView) view;

                            try {
                                pluginView.updatePosition();
                            } catch (TalrifenPluginException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the clipboard menu after 500 ms. nativeIsPreventClipboard is read when the delayed
     * task runs, not when it was scheduled.
     */
    public void showClipboard(final boolean isSelected, final boolean isPassword) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                clipboardContextMenu.show(isSelected, isPassword, nativeIsPreventClipboard());
            }
        }, 500);
    }

    public boolean isVisibleClipboard() {
        return clipboardContextMenu.isVisible();
    }

    /**
     * Short form: no IME action, and the keyboard is shown exactly when input is enabled.
     */
    public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType) {
        showSoftInputKeypad(enableInput, imeMode, inputType, "", enableInput);
    }

    /**
     * Besides showing the keypad, it always enables the center selection handle, even when input
     * is disabled.
     */
    public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType, String imeAction, boolean showKeyboard) {
        keypadManager.showSoftInputKeypad(enableInput, imeMode, inputType, imeAction, showKeyboard);
        selectionHandles.setEnableSelectionHandleCenter(true);
    }

    public boolean isVisibleSoftInputKeypad() {
        return keypadManager.isVisible();
    }

    public void resetSoftInputKeypad() {
        keypadManager.resetSoftInputKeyboard();
    }

    /**
     * for composing character api
     */
    public int[] getCompAttr() {
        return keypadManager.getCompAttr();
    }

    public String getCompStr() {
        return keypadManager.getCompStr();
    }

    public String getResultStr() {
        return keypadManager.getResultStr();
    }

    public int getCursorPos() {
        return keypadManager.getCursorPos();
    }

    public void completeCompositeChar() {
        keypadManager.completeCompositeChar();
    }

    /**
     * Sends any IME message to native code. An enabled center handle is hidden first, so typing
     * removes the caret marker. With accessibility on and API 16 or later, an accessibility-focus
     * event follows.
     */
    @Override
    public void imeAction(int nMessage, int wParam, long lParam) {
        imeAction(nMessage, wParam, lParam, null);
    }
    public void imeAction(int nMessage, int wParam, long lParam, KeyEvent keyEvent) {
        if(selectionHandles.isEnabledCenterHandle()) {
            hideSelectionHandles(Constant.SELECTION_HANDLE_MIDDLE);
        }

        sendKeypadEvent(nMessage,wParam,lParam,keyEvent);
        if(SystemManager.getAccessibilityStatus() && android.os.Build.VERSION.SDK_INT >= 16) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    /**
     * Forwards on the calling thread, unlike imeAction, which posts to the platform thread.
     */
    @Override
    public void clipboardAction(int wParam, long lParam)
    {
        sendOnCommand(wParam, lParam);
    }

    /*
     * Calendar
     */
    public void showCalendar(String value)
    {
        // Opens the date picker on the UI thread and hides the keypad by calling KeypadManager
        // directly, which leaves the center handle alone. mcontext must be a FragmentActivity for
        // the cast, and the datePicker tag is how dismissCalendar finds the dialog.
        final String dateValue = value;

        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {                
                DialogFragment dialogfragment = new TalrifenDatePicker(dateValue);
                dialogfragment.show(((FragmentActivity) mcontext).getSupportFragmentManager(), "datePicker");

                keypadManager.showSoftInputKeypad(false, 0, 0);
            }
        });
    }

    /**
     * Does nothing if no fragment with that tag is attached.
     */
    public void dismissCalendar()
    {
        ThreadUtils.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Fragment fragment = ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
                if (fragment != null)
                {
                    DialogFragment dialogfragment = (DialogFragment) fragment;
                    dialogfragment.dismiss();
                }
            }
        });
    }

    /**
     * Read by surfaceRedrawNeeded, which skips repaints once the view is marked destroyed.
     */
    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public boolean isDestroyed()
    {
        return this.destroyed;
    }

    @Override
    public int getMapViewMode() throws TalrifenWindowException
    {
        return 0;
    }

    @Override
    public int getMapZoomLevel() throws TalrifenWindowException
    {
        return 0;
    }

    @Override
    public boolean isMapShowZoom() throws TalrifenWindowException
    {
        return false;
    }

    @Override
    public boolean isMapShowNavigator() throws TalrifenWindowException
    {
        return false;
    }

    @Override
    public boolean isMapShowCompass() throws TalrifenWindowException
    {
        return false;
    }

    @Override
    public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException
    {
    }

    @Override
    public int[] getCenterLocation() throws TalrifenWindowException
    {
        return null;
    }

    /**
     * Visibility change run on the UI thread. Hiding also makes the view non-focusable; showing
     * does not restore focusability. onVisibilityChanged is called explicitly after each change,
     * so drawWindow is requested when the view is shown.
     */
    private class Visibilityrun extends Thread
    {
        private TalrifenView view;
        private boolean visibility;
        private ConditionVariable condition;

        public Visibilityrun(TalrifenView view, boolean visibility)
        {
            super();
            this.view = view;
            this.visibility = visibility;
            this.condition = new ConditionVariable();
        }

        public void run()
        {
            if (visibility)
            {
                view.setVisibility(View.VISIBLE);
                onVisibilityChanged(view, View.VISIBLE);
            }
            else
            {
                view.setFocusable(false);
                view.setVisibility(View.INVISIBLE);
                onVisibilityChanged(view, View.INVISIBLE);
            }
        }

        public ConditionVariable getCondition()
        {
            return condition;
        }
    }

    public void callMethod(String[] args) throws TalrifenWindowException
    {
    }

    /**
     * KeypadManager creates the input connections for this view.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        return keypadManager.createInputConnection(outAttrs);
    }

    @SuppressWarnings("unused")
    private void setProperty(TalrifenView view)
    {
        if (this.isVisibility())
        {
            view.setVisibility(View.VISIBLE);
            onVisibilityChanged(view, View.VISIBLE);
        }
        else
        {
            view.setActivated(false);
            view.setFocusable(false);
            view.setVisibility(View.INVISIBLE);
            onVisibilityChanged(view, View.INVISIBLE);
        }
    }

    @Override
    public boolean isFocused()
    {
        return super.isFocused();
    }

    /**
     * With no motion event the view always takes focus and the focus argument is ignored. With
     * one, false clears focus and true takes it. When handle equals parentHandle, the view then
     * notifies itself with isChildFocused false, which sends a native focus event carrying its own
     * handle.
     */
    @Override
    public void setFocus(boolean focus, MotionEvent motion)
    {
        if (motion == null)
        {
            this.setFocusableInTouchMode(true);
            this.requestFocus();
        }
        else
        {
            if (!focus)
            {
                this.setFocusableInTouchMode(false);
                this.clearFocus();
            }
            else if (focus)
            {
                this.setFocusableInTouchMode(true);
                this.requestFocus();

                if (handle == parentHandle)
                    childToParentNotify(false, motion, handle);
            }
        }

    }

    /**
     * Finishes composition first. A focused child's motion is relabelled DOWN and sent to native
     * code directly on the calling thread, without the copying and clamping of sendMotionEvent.
     * Otherwise a focus event with the fixed type code and the child's handle is sent.
     */
    @Override
    public void childToParentNotify(boolean isChildFocused, MotionEvent motion, long childWindowHandle)
    {
        KeypadManager.getInstance().forceFinishIfComposing();
        
        if (isChildFocused)
        {
            motion.setAction(MotionEvent.ACTION_DOWN);

            this.nativeSendMotionEvent(motion);
        }
        else
        {
            this.sendFocusEvent(43523, motion, childWindowHandle);
        }
    }

    /**
     * Gaining focus makes the view focusable in both modes and requests focus in the downward
     * direction; losing it only drops focusability.
     */
    @Override
    public void setAccessibilityFocus(boolean focus) {
        if (focus) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus(FOCUS_DOWN);
        } else {
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
    }

    public void accessibilityDrawFocusUI(Rect rect){
    }

    /**
     * The rect is not used. postInvalidate schedules a full redraw and can be called from a non-UI
     * thread.
     */
    @Override
    public void requestDraw(Rect rect) throws TalrifenWindowException
    {
        this.postInvalidate();
    }

    /**
     * Posted to the platform thread; a null id is passed through unchanged, as onLayout does.
     */
    public void resetScroll(final String accessibilityFocusId)
    {
        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeResetScroll(accessibilityFocusId);
            }
        });
    }

    /**
     * Posted to the platform thread; null tells native code the surface is gone.
     */
    protected void setSurface(final Surface surface)
    {
        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeSetSurface(surface);
            }
        });
    }

    /**
     * Copies the event because the original may be recycled after dispatch; the copy is recycled
     * on the platform thread after native use. Coordinates are clamped to the surface size: x -5
     * becomes 0, and y 2100 on a 2000-high surface becomes 2000. A MOVE with no started gesture
     * goes out as a DOWN and marks the gesture started.
     */
    private void sendMotionEvent(MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        final MotionEvent copiedEvent = MotionEvent.obtain(event);

        float x = copiedEvent.getX(), y = copiedEvent.getY();

        if (x < 0)
            x = 0;
        if (x > renderer.container.surfaceView.getWidth())
            x = renderer.container.surfaceView.getWidth();
        if (y < 0)
            y = 0;
        if (y > renderer.container.surfaceView.getHeight())
            y = renderer.container.surfaceView.getHeight();

        if (x != copiedEvent.getX() || y != copiedEvent.getY())
        {
            copiedEvent.setLocation(x, y);
        }

        if (!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE)
        {
            copiedEvent.setAction(MotionEvent.ACTION_DOWN);
            renderer.container.startedTouchEvent = true;
        }

        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeSendMotionEvent(copiedEvent);
                copiedEvent.recycle();
            }
        });
    }

    /**
     * Like sendMotionEvent, but first shifts the copy by this TalrifenView's own scroll offset,
     * then clamps to the renderer's size rather than the surface's. Example: with scroll 0,0
     * nothing is shifted, and x 1200 on a 1080-wide renderer becomes 1080.
     */
    private void sendGestureEvent(MotionEvent event, final int gestureType)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        float x = getScrollX(), y = getScrollY();
        final MotionEvent copiedEvent = MotionEvent.obtain(event);

        if (x != 0 || y != 0)
        {
            copiedEvent.offsetLocation(x, y);
        }

        x = copiedEvent.getX();
        y = copiedEvent.getY();

        if (x < 0)
            x = 0;
        if (x > renderer.getWidth())
            x = renderer.getWidth();
        if (y < 0)
            y = 0;
        if (y > renderer.getHeight())
            y = renderer.getHeight();

        if (x != copiedEvent.getX() || y != copiedEvent.getY())
        {
            copiedEvent.setLocation(x, y);
        }

        if (!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE)
        {
            copiedEvent.setAction(MotionEvent.ACTION_DOWN);
            renderer.container.startedTouchEvent = true;
        }

        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeSendGestureEvent(copiedEvent, gestureType);
                copiedEvent.recycle();
            }
        });
    }

    /**
     * Posts the caller's KeyEvent object itself, without copying it.
     */
    public void sendKeyEvent(final KeyEvent event)
    {
        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeSendKeyEvent(event);
            }
        });
    }

    /**
     * Posted to the platform thread. The KeyEvent may be null, as for shift and character
     * messages.
     */
    private void sendKeypadEvent(final int nMessage, final int wParam, final long lParam, final KeyEvent keyEvent)
    {
        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeSendKeypadEvent(nMessage, wParam, lParam,keyEvent);
            }
        });
    }
    /**
     * Runs the native call on the calling thread, which is the UI thread when reached from
     * doFrame, whereas drawWindow posts. Both return early until the application is initialized.
     */
    public void requestAnimationFrame(){
        if (application == null || !application.isInitialized())
            return;
        nativeRequestAnimationFrame();
    }

    public void drawWindow(final Rect rect){
        if (application == null || !application.isInitialized())
            return;
        
        ThreadUtils.runOnPlatformThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeDrawWindow(rect);
            }
        });
        
    }

    /**
     * Native entry points. Those wrapped by the send, setSurface, resetScroll and drawWindow
     * helpers run on the platform thread. updateKeyState, sendViewSize, sendOnCommand, the
     * selection-handle senders, nativeCancelSelectionText, nativeRequestAnimationFrame,
     * sendFocusEvent and the direct nativeSendMotionEvent in childToParentNotify run on the
     * caller's thread.
     */
    private native void nativeSendMotionEvent(MotionEvent event);

    private native void nativeSendGestureEvent(MotionEvent event, int gestureType);

    private native void nativeSendKeyEvent(KeyEvent event);

    private native void nativeSendKeypadEvent(int nMessage, int wParam, long lParam, KeyEvent keyEvent);

    private native void sendViewSize(int width, int height);

    private native void sendOnCommand(int wParam, long lParam);

    private native void updateKeyState(KeyEvent event);

    private native void paintWindow(Surface surface, Rect rect);

    private native void sendFocusEvent(int eventType, MotionEvent motion, long childWindowHandle);

    private native void sendOnPaint(long handle);

    private native void accessibilityTouchMove(MotionEvent event);

    private native void nativeRequestAnimationFrame();
    private native void nativeRefreshDirty(Rect rect);
    private native void nativeDrawWindow(Rect rect);

    private native void sendSelectionHandleCenterDragging(boolean drag);
    private native void sendSelectionHandleMovedPos(int x, int y, int type);

    private native void nativeSetSurface(Surface surface);

    public native void nativeCancelSelectionText();
    public native void nativeAccessibilityGesture(int gesture);
    public native void nativeAccessibilityHover(long handle, Point currentHoverPos);
    public native void nativeResetScroll(String accessibilityFocusId);

    public native boolean nativeIsPreventClipboard();
    public native boolean nativeIsPreventScreenshot();
    public native boolean nativeIsPreventCache();
    public native boolean nativeIsPreventCookie();

    /*
     * touch accessibility
     */
    public TalrifenViewAccessHelper getTalrifenViewAccessHelper(){
        // Null before the renderer and container exist, or when the surface view has no helper.
        if(this.renderer != null && this.renderer.container != null){
            return this.renderer.container.getAccessibilityHelper();
        }
        return null;
    }

    /**
     * Events are dropped without notice when no accessibility helper exists.
     */
    public void notifyAccessibilityEvent(int eventType,String jsonString){
        if(this.renderer != null && this.renderer.container != null &&
                this.renderer.container.getAccessibilityHelper() != null){
            this.renderer.container.getAccessibilityHelper().parseAndExecute(eventType,jsonString);
        }
    }
}
