/*
 * Wraps a main view in a vertical ScrollView and a horizontal HorizontalScrollView, each holding a
 * LinearLayout with one screen-sized placeholder view. When user scaling is on, each placeholder's
 * onDraw turns the current zoom and offsets into layout margins, so the scrollable range follows
 * the zoom. Touches on the horizontal scroller are forwarded to the main view and the vertical
 * scroller. One instance is kept as a static singleton, set by createInstance. The construction
 * order matters: the screen size is measured before either scroller is built.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrifen.view.TalrifenView;

public class TalrifenApplicationScroll {

	private static final String LOG_TAG                       = "TalrifenScroll";
	private static final boolean localLOG = false;
    /**
     * Static, so each new instance replaces the context used by every instance.
     */
    private static Context context = null;

    private ScrollView mVscroll               = null;
	private HorizontalScrollView mHscroll     = null;
	
	private InternalVerticalView ivv = null;
	private InternalHorizonView ihv  = null;

	private LinearLayout.LayoutParams llLp = null;
	
	private LinearLayout hsll = null;
	private LinearLayout vsll = null;
	
	/**
	 * Zoom state fed in from outside through the setters; updateHScroll and updateVScroll read it
	 * on every draw while mUserScalable is true.
	 */
	private boolean mUserScalable = false;
	private double mInitScale     = 0;
	private double mMinScale      = 0;
	private double mMaxScale      = 0;
	private double mCurZoom       = 1;
	private double mRealOffsetX   = 0;
	private double mRealOffsetY   = 0;
	
	private TalrifenView mainview = null;

	private boolean isCurZoom = false;

	private int screenHeight = 0;
	private int screenWidth  = 0;
	
	public ScrollView getmVscroll() {
		return mVscroll;
	}

	public void setmVscroll(ScrollView mVscroll) {
		this.mVscroll = mVscroll;
	}

	public HorizontalScrollView getmHscroll() {
		return mHscroll;
	}

	public void setmHscroll(HorizontalScrollView mHscroll) {
		this.mHscroll = mHscroll;
	}

	public boolean ismUserScalable() {
		return mUserScalable;
	}

	public void setmUserScalable(boolean mUserScalable) {
		this.mUserScalable = mUserScalable;
	}

	public double getmCurZoom() {
		return mCurZoom;
	}

	public void setmCurZoom(double curZoom) {
		this.mCurZoom = curZoom;
	}

	public double getmRealOffsetX() {
		return mRealOffsetX;
	}

	public void setmRealOffsetX(double mRealOffsetX) {
		this.mRealOffsetX = mRealOffsetX;
	}

	public double getmRealOffsetY() {
		return mRealOffsetY;
	}

	public void setmRealOffsetY(double mRealOffsetY) {
		this.mRealOffsetY = mRealOffsetY;
	}

	public boolean isCurZoom() {
		return isCurZoom;
	}

	public void setCurZoom(boolean isCurZoom) {
		this.isCurZoom = isCurZoom;
	}

	public double getmInitScale() {
		return mInitScale;
	}

	public void setmInitScale(double mInitScale) {
		this.mInitScale = mInitScale;
	}

	public double getmMinScale() {
		return mMinScale;
	}

	public void setmMinScale(double mMinScale) {
		this.mMinScale = mMinScale;
	}

	public double getmMaxScale() {
		return mMaxScale;
	}

	public void setmMaxScale(double mMaxScale) {
		this.mMaxScale = mMaxScale;
	}
	
	/**
	 * Stays null until createInstance runs, so getInstance returns null before then.
	 */
	private static TalrifenApplicationScroll INSTANCE = null;

	/**
	 * Builds a fresh instance on every call and replaces the previous singleton.
	 */
	public static synchronized TalrifenApplicationScroll createInstance(Context context, TalrifenView view)
	{
		INSTANCE = new TalrifenApplicationScroll(context, view);
		
		return INSTANCE;
	}
	
	public static synchronized TalrifenApplicationScroll getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * screenWidth and screenHeight must be known before the init methods run, because every layout
	 * they create is sized from them.
	 */
	public TalrifenApplicationScroll(Context context, TalrifenView view) 
	{
		TalrifenApplicationScroll.context = context;
		this.mainview = view;
		getScreenSize();
		initVerticalScroll();
		initHorizontalScroll();
	}

	/**
	 * Example: a visible frame of (0,50)-(1080,1920) with the content top at 150 gives a status
	 * bar of 50, a title bar of 100, a width of 1080 and a height of 1870-100=1770.
	 */
	private void getScreenSize() 
	{
		Rect r = new Rect();
		mainview.getWindowVisibleDisplayFrame(r);  
		
		int statusBarHeight = r.top;
		// The context must be an Activity, or this cast throws ClassCastException.
		int contentViewTop = ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int TitleBarHeight= contentViewTop - statusBarHeight;
		screenWidth  = r.right - r.left;
		screenHeight = (r.bottom - r.top) - TitleBarHeight;
	}

	/**
	 * The placeholder has to be created and added to hsll before any draw, because updateHScroll
	 * relayouts it as a child of hsll.
	 */
	private void initHorizontalScroll()
	{
		mHscroll = new HorizontalScrollView(context);
		
		ViewGroup.LayoutParams hsLp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		
		hsll = new LinearLayout(context);

		hsll.setLayoutParams(hsLp);
		
		mHscroll.addView(hsll);
		mHscroll.setHorizontalScrollBarEnabled(true);
		mHscroll.setScrollbarFadingEnabled(false);
		mHscroll.setSmoothScrollingEnabled(true);
		
		InternalHorizonView();
		
		if(null != ihv)
		{
			hsll.addView(ihv);
		}
		
		mHscroll.setOnTouchListener(mHscrollTouchListener);
		
		mHscroll.setFocusable(false);
	}
	
	private void initVerticalScroll() 
	{
		this.mVscroll                   = new ScrollView(context);
		ViewGroup.LayoutParams vsLp     = new FrameLayout.LayoutParams(screenWidth, screenHeight);

		this.vsll = new LinearLayout(context);
		
		this.vsll.setLayoutParams(vsLp);
		this.mVscroll.addView(this.vsll);
		this.mVscroll.setVerticalScrollBarEnabled(true);
		this.mVscroll.setScrollbarFadingEnabled(false);
		this.mVscroll.setSmoothScrollingEnabled(true);
		
		this.mVscroll.setFocusable(false);
		
		InternalVerticalView();
	    
		android.util.Log.i(LOG_TAG, "initVerticalScroll mUserScalable : " + mUserScalable);
		
		if(null != this.ivv)
		{
			this.vsll.addView(this.ivv);
		}
	}
	
	/**
	 * Sends each event from the horizontal scroller to the main view and the vertical scroller as
	 * well, so one gesture can drive all three.
	 */
	View.OnTouchListener mHscrollTouchListener = new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			mainview.onTouchEvent(event);
			mVscroll.onTouchEvent(event);
			// setScrollBarFadeDuration is only called on API level 16 and above, as the check
			// guards.
			if(Build.VERSION.SDK_INT >= 16)
				mHscroll.setScrollBarFadeDuration(1);
			// Returning false leaves the event unconsumed, so the HorizontalScrollView still
			// performs its own scrolling.
			return false;
		}
	};
	
	View.OnTouchListener mVscrollTouchListener = new View.OnTouchListener() {	
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			android.util.Log.e(LOG_TAG, "mVscrollTouchListener onTouch");
			return false;
		}
	};
	
	/**
	 * The margins grow with the zoom ratio. Example: an init scale of 1.0, a zoom of 2.0, a width
	 * of 1080 and an offset X of 200 give scale 2, right 540 and left 100. An init scale left at
	 * its default of 0 makes the scale infinite, so right equals the full width and left equals
	 * the offset.
	 */
	private void updateHScroll()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		int left   = 0;
		int top    = 0;
		int right  = 0;
		int bottom = 0;
		double initScale = (mInitScale*100);
		double curZoom   = (mCurZoom*100);
		// Multiplying both values by 100 cancels out, so scale is simply mCurZoom / mInitScale.
		double scale = curZoom/initScale;
		right = (int)(screenWidth - (screenWidth/scale));
		bottom = (int)(screenHeight - (screenHeight/scale));
		left = (int)(mRealOffsetX - (mRealOffsetX/scale));
		top = (int)(mRealOffsetY - (mRealOffsetY/scale));

		// updateViewLayout requires ihv to already be a child of hsll, which initHorizontalScroll
		// ensures.
		lp.setMargins(left, top, right, bottom);
		((ViewGroup)hsll).updateViewLayout(ihv, lp);
	}
	
	private void updateVScroll()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		int left   = 0;
		int top    = 0;
		int right  = 0;
		int bottom = 0;
		double initScale = (mInitScale*100);
		double curZoom   = (mCurZoom*100);
		double scale = curZoom/initScale;
		right = (int)(screenWidth - (screenWidth/scale));
		bottom = (int)(screenHeight - (screenHeight/scale));
		left = (int)(mRealOffsetX - (mRealOffsetX/scale));
		top = (int)(mRealOffsetY - (mRealOffsetY/scale));

		lp.setMargins(left, top, right, bottom);
		((ViewGroup)vsll).updateViewLayout(ivv, lp);
	}
	
	
	/**
	 * Creates the horizontal placeholder sized to the screen; the llLp field is overwritten here
	 * and by InternalVerticalView().
	 */
	private void InternalHorizonView() {
		ihv = new InternalHorizonView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ihv.setLayoutParams(llLp);
	}

	private void InternalVerticalView() {
		ivv = new InternalVerticalView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ivv.setLayoutParams(llLp);
	}
	
	/**
	 * Placeholder whose margins, not its content, give the horizontal scroller its extent; it
	 * draws nothing of its own.
	 */
	private class InternalHorizonView   extends View {
		String LOG_TAG                       = "InternalView";

	    public InternalHorizonView(Context context) {
	        super(context);
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	
            // Recomputes the layout on every draw while scaling is enabled.
            if(mUserScalable)
    	    	updateHScroll();
            
	        super.onDraw(canvas);
	    }
	    
	    /**
	     * Never consumes touches, so they pass to the enclosing scroll layout.
	     */
	    @Override 
	    public boolean onTouchEvent(MotionEvent event) 
	    {
	    	return false;
	    }
	}
	
	private class InternalVerticalView   extends View {
		String LOG_TAG                       = "InternalVerticalView";

	    public InternalVerticalView(Context context) {
	        super(context);
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	
	    	if(mUserScalable)
	    		updateVScroll();
	    	
	        super.onDraw(canvas);
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) 
	    {
	    	return false;
	    }
	}
	
	public void setScrollOffset(double nZoom, double nRealOffsetX, double nRealOffsetY)
	{
		
	}
}
