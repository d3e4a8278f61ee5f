/*
 * Hosts a TalrifenMediaPlayer inside a FrameLayout and connects it to the plugin and window system
 * through string-keyed properties and method calls. Three constructors build and attach the player
 * through setupVideoView, while the (Context, TalrifenView) constructor only stores the static
 * mainView. setHandle passes the element handle down to the player. setProperty("url") stores and
 * loads a URL, and callMethod then drives play, pause and stop according to the player's current
 * state. updatePosition lays out this view and the player from the element's bounds, and the
 * visible and enable fields are applied to the view by the private setProperty(view).
 */
package com.talrifen.view.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrifen.TalrifenApplication;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

public class TalrifenVideoView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener {

	private static String LOG_TAG = "TalrifenVrVideoView";

	private TalrifenMediaPlayer talrifenMediaPlayer = null;

	/**
	 * handle identifies this element for TalrifenElementUtils bound lookups in updatePosition;
	 * parentHandle is used by setFocus to find the parent window in TalrifenWindowManager.
	 */
	private long handle;
	private long parentHandle;
	
	private boolean visible = true;
	/**
	 * Set only by updatePosition when the visible bounds are empty, so that a later non-empty
	 * bound re-shows the view only if visible is still true.
	 */
	private boolean hiddenByBound = false;
	private boolean enable = true;
	
	/**
	 * Static, so one value is shared by all instances; only the (Context, TalrifenView)
	 * constructor assigns it.
	 */
	private static TalrifenView mainView = null;
	
	private TalrifenApplication application;
	
	private Activity activity;
	
	/**
	 * Holds the last value passed to setProperty("url"); callMethod("play") reloads it when the
	 * player is idle.
	 */
	public String sVideoURL = null;
	
	public final static int URL = 1;
	public final static int SDCARD = 2;

	public static final int PLAYER_READY = 101;
	public static final int PLAYER_PLAY = 102;
	public static final int PLAYER_PAUSE = 103;
	public static final int PLAYER_STOP = 104;

	private int PLAYER_STATE = 0;

	/**
	 * These values are compared with talrifenMediaPlayer.getCurrentState(), so they must match the
	 * player's own state numbering.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	
	public static final int LOAD_VIDEO_STATUS_UNKNOWN = 0;
    public static final int LOAD_VIDEO_STATUS_SUCCESS = 1;
    public static final int LOAD_VIDEO_STATUS_ERROR = 2;

    private int loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;
	
	private boolean isPaused = false;
	
	public TalrifenVideoView(Context context) {
        super(context);
        
        // The view does not take focus from touches; setFocus makes the player focusable in touch
        // mode once focus arrives.
        setFocusableInTouchMode(false);
		clearFocus();
        
		setupVideoView();
    }

    public TalrifenVideoView(final Context context,
                    final AttributeSet attrs, final int defStyle){
            super(context, attrs, defStyle);
            
            setFocusableInTouchMode(false);
    		clearFocus();
            
            setupVideoView();
    }

	public TalrifenVideoView(final Context context, final AttributeSet attrs){
            super(context, attrs);
            
            setFocusableInTouchMode(false);
    		clearFocus();
            
            setupVideoView();
    }

    /**
     * Creates no player and does not call setupVideoView, so talrifenMediaPlayer stays null for
     * views built this way.
     */
    public TalrifenVideoView(Context context, TalrifenView view) {
		super(context);
    	mainView = view;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupVideoView() {
    	talrifenMediaPlayer = new TalrifenMediaPlayer(getContext());

    	// Back-reference so the player can reach this view.
    	talrifenMediaPlayer.mTalrifenVideoView = this;
    	
    	talrifenMediaPlayer.requestFocus();
    	talrifenMediaPlayer.bringToFront();
    	
    	activity = TalrifenPluginManager.getInstance().getActivity();
    	
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		
		// MATCH_PARENT is only the initial layout; updatePosition replaces it with explicit sizes
		// and margins.
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        addView(talrifenMediaPlayer, params);
        
        loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;
        
    	// Keeps the player out of touch focus until setFocus(true); the key listener is this
    	// view's onKey, which consumes nothing.
    	talrifenMediaPlayer.setFocusableInTouchMode(false);
    	talrifenMediaPlayer.clearFocus();
		
		talrifenMediaPlayer.setOnKeyListener(this);
    }

    @SuppressLint("NewApi")
	private void setProperty(final TalrifenVideoView vrVideoView) {
    	vrVideoView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
				return false;
			}
		});
		
		vrVideoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
			}
		});
		
		if(visible) {
			vrVideoView.setVisibility(View.VISIBLE);
			onVisibilityChanged(vrVideoView, View.VISIBLE);
		}
		else {
			vrVideoView.setActivated(false);
			vrVideoView.setFocusable(false);
			vrVideoView.setVisibility(View.INVISIBLE);
			onVisibilityChanged(vrVideoView, View.INVISIBLE);
		}
    }
    
    /**
     * Thin wrappers over the player; callMethod and setProperty check the player state before
     * calling them.
     */
    private void playVideo() {
    	Log.i(LOG_TAG, "playVideo");
    	talrifenMediaPlayer.start();
	}

	private void pauseVideo() {
		talrifenMediaPlayer.pause();
	}

	private void stopVideo() {
		talrifenMediaPlayer.stopPlayback();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The window manager sees every touch before normal dispatch, so it can move focus between
		// windows.
		TalrifenWindowManager.getInstance().updateFocus(this, ev);
		
		return super.dispatchTouchEvent(ev);
	
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public void init() {
		
	}

	@Override
	public void release() {
		// Removing the player as a child makes the getParent() check in updatePosition skip the
		// player's layout afterwards.
		removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void setPluginName(String pluginName) {
		
	}

	@Override
	public void setObjectId(String objectId) {
		
	}

	@Override
	public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

	@Override
	public TalrifenApplication getApplication() {
		return application;
	}

	@Override
	public void setHandle(long handle, long handle_parent) {
		this.handle = handle;
		this.parentHandle = handle_parent;
		// The player shares this view's handle; this needs the player created by setupVideoView.
		talrifenMediaPlayer.setHandle(handle);
	}

	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		setActivated(false);
		setFocusable(false);
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void show() throws TalrifenPluginException {
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		// Returns the requested flag, not the actual visibility: updatePosition can hide the view
		// while visible stays true.
		return visible;
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		setProperty(this);
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {
		
		// Scroll offset of the parent's renderer, used to move both bounds into screen space; it
		// stays 0 when the parent is not a TalrifenView or has no renderer.
		int scrolly = 0;		

		if(getParent() instanceof TalrifenView) {
			TalrifenView view =  (TalrifenView) getParent();
			if(view.getRenderer() != null) {
				scrolly =  view.getRenderer().getScrollY();
			}
		}
			
	
		// obound is the element's full rect and rbound its visible (clipped) rect; a null result
		// is treated as an empty Rect.
		Rect obound = TalrifenElementUtils.getRect(getHandle());
		Rect rbound = TalrifenElementUtils.getRealBoundRect(getHandle());
		
		if(rbound == null) rbound = new Rect();
		if(obound == null) obound = new Rect();
		
		// An empty visible rect hides the view. When the rect becomes non-empty again, show() is
		// called only if this method did the hiding and visible is still true.
		if(rbound.isEmpty()) { hiddenByBound = true; hide(); }
		else if(hiddenByBound) { hiddenByBound = false; if(visible) show(); }
		if(scrolly != 0) {
			obound.offset(0, -scrolly);
			rbound.offset(0, -scrolly);
		}
		
		// player bounds relative to the visible (real) bounds of this view
		obound.offsetTo(obound.left - rbound.left, obound.top - rbound.top);

		
		// This view is sized to the visible rect; with LEFT|TOP gravity, the left and top margins
		// place it at rbound's corner inside the parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rbound.width(), rbound.height());
		params.setMargins(rbound.left, rbound.top, rbound.right, rbound.bottom);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		

		// Assumes the parent is a FrameLayout; a detached view has a null parent and is left
		// unchanged.
		FrameLayout layout = (FrameLayout) this.getParent();
		
		if(layout != null) { 
			layout.updateViewLayout(this, params);
		}

		
		// The player keeps the element's full size at its offset inside this view. For example,
		// obound (0,100)-(400,400) and rbound (0,150)-(400,400) give a 400x300 player at top -50,
		// so its top 50 pixels are clipped.
		params = new FrameLayout.LayoutParams(obound.width(), obound.height());
		params.setMargins(obound.left, obound.top, obound.right, obound.bottom);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		
		if(talrifenMediaPlayer != null && talrifenMediaPlayer.getParent() == this) {
			updateViewLayout(talrifenMediaPlayer, params);
		}
		
	}

	@Override
	public String getProperty(String propId) throws TalrifenPluginException {
		// Returns the handle as text whatever propId is asked for.
		return String.valueOf(handle) ;
	}

	@Override
	public void setProperty(String propId, String value) throws TalrifenPluginException {
		// Keys match exactly except url, which ignores case. Float.parseFloat throws
		// NumberFormatException on a malformed volume. Boolean.valueOf gives true only for "true"
		// in any case, so "1" means false.
		Log.i(LOG_TAG,"setProperty : " + "name : " + propId + " value : " + value);
		if(propId.equals("volume")) {
			talrifenMediaPlayer.setVolume(Float.parseFloat(value));
		} else if(propId.equals("mute")) {
			talrifenMediaPlayer.setMute(Boolean.valueOf(value));
		} else if (propId.equals("repeat")) {
			talrifenMediaPlayer.setLoop(Boolean.valueOf(value));
		} else if (propId.equals("currenttime")) {
			talrifenMediaPlayer.setCurrentTime(Float.valueOf(value));
		} else if (propId.equals("vr360mode")) {
		} else if (propId.equalsIgnoreCase("url")) {
			// A loaded video is stopped before the source changes; the idle, preparing and error
			// states need no stop.
			switch (talrifenMediaPlayer.getCurrentState()) {
			case STATE_PREPARED:
			case STATE_PLAYING:
			case STATE_PAUSED:
			case STATE_PLAYBACK_COMPLETED:
				stopVideo();
				break;
			default:
				break;
			}
			this.sVideoURL = value;
			// An empty URL is stored but nothing is loaded, and a null value throws at isEmpty.
			if(!this.sVideoURL.isEmpty()) {
				talrifenMediaPlayer.setVideoURI(Uri.parse(this.sVideoURL));
				talrifenMediaPlayer.requestFocus();
				talrifenMediaPlayer.bringToFront();
			}
		}

	}

	@Override
	public String callMethod(String methodName, String args) throws TalrifenPluginException {
		// Returns "true" for play, pause and stop whenever a player exists, even when its state
		// means nothing was done; close and unknown names return "false".
		Log.i(LOG_TAG,"callMethod name : " + methodName + " args : " + args);
		boolean returnValue = false;
		if(methodName.equals("play")) {
			if(talrifenMediaPlayer != null) {
				switch (talrifenMediaPlayer.getCurrentState()) {
				case STATE_IDLE:
					if (this.sVideoURL != null && !(this.sVideoURL.isEmpty())) {
						// The target state is recorded before the stored URL is loaded again;
						// without a stored URL, play from idle does nothing.
						talrifenMediaPlayer.setTargetState(STATE_PLAYING);
						talrifenMediaPlayer.setVideoURI(Uri.parse(this.sVideoURL));
						talrifenMediaPlayer.requestFocus();
						talrifenMediaPlayer.bringToFront();
					}
					break;
				// Prepared, paused and completed states start playback directly; preparing,
				// playing and error fall through to do nothing.
				case STATE_PREPARED:
				case STATE_PAUSED:
				case STATE_PLAYBACK_COMPLETED:
					playVideo();
					break;
				default:
					break;
				}
				returnValue = true;
			}
			
		} else if(methodName.equals("pause")) {
			if(talrifenMediaPlayer != null) {
				switch (talrifenMediaPlayer.getCurrentState()) {
				// Only a playing video is paused; other states leave the player as it is.
				case STATE_PLAYING:
					pauseVideo();
					break;
				default:
					break;
				}
				returnValue = true;
			}
			
		} else if(methodName.equals("stop")) {
			if(talrifenMediaPlayer != null) {
				switch (talrifenMediaPlayer.getCurrentState()) {
				case STATE_PREPARED:
				case STATE_PLAYING:
				case STATE_PAUSED:
				case STATE_PLAYBACK_COMPLETED:
					stopVideo();
					break;
				default:
					break;
				}
				returnValue = true;
			}
			
		
		} else if(methodName.equals("close")) {
			// Removes the player from this view; the player field is not cleared, so later play,
			// pause and stop calls still reach it.
			release();
		} else {
			Log.i(LOG_TAG, "methodName : " + methodName);
		}
		
		return returnValue ? "true" : "false";
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {
		
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {
		
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		// Bitmap drawing and the map queries below are not supported here and return null, 0 or
		// false.
		return null;
	}

	@Override
	public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException {
		
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
		
	}

	@Override
	public void setup(long handle, long handle_parent) {
		// Same as setHandle, so it also needs the player to exist.
		setHandle(handle, handle_parent);
	}

	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void imeAction(int nResult, int nMessage, long wParam) {
		
		
	}

	@Override
	public void clipboardAction(int nMessage, long wParam) {
		
		
	}

	@Override
	public void setFocus(boolean bFocus, MotionEvent ev) {
		
		// Acts only when the focus changes: losing focus takes the player out of touch focus, and
		// gaining it makes the player focusable and tells the parent window, found through
		// parentHandle, which child now has focus.
		if(hasFocus() && !bFocus) {
			talrifenMediaPlayer.setFocusableInTouchMode(false);
			talrifenMediaPlayer.clearFocus();
		} else if(!hasFocus() && bFocus) {
			talrifenMediaPlayer.setFocusableInTouchMode(true);
			
			TalrifenWindow view = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			
			Log.e(LOG_TAG, "parentWindow : " + view + " getParentHandle() : " + getParentHandle());
			
			// The lookup returns null when no window is registered under the parent handle, and
			// then no notification is sent.
			if(view != null) view.childToParentNotify(true, ev, getHandle());
		}
		
		
	}

	@Override
	public void childToParentNotify(boolean bFocus, MotionEvent ev, long handle) {
		

	}

	@Override
	public void setAccessibilityFocus(boolean bFocus) {
		

	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		
		return super.dispatchHoverEvent(event);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the default handling.
		return false;
	}

}
