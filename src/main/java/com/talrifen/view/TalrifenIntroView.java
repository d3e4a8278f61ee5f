package com.talrifen.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

/**
 * Splash overlay shown over the layout named talrifen_layout; it listens for configuration changes
 * so the image follows rotation until destroy() is called.
 */
@SuppressLint("NewApi")
public class TalrifenIntroView extends ImageView implements ComponentCallbacks {
	private Context       mAppContext;
	private boolean       mDestroyed;
	private int			  ID_START_BG_IMG_P = 0;
	private int			  ID_START_BG_IMG_L = 0;
	
	private static TalrifenIntroView sInstance;
	
	/**
	 * Lazily creates one shared instance on first call or after destroy(); other calls ignore
	 * their argument and return that same instance.
	 */
	public static TalrifenIntroView getInstance(Context application) {
		if( sInstance == null || sInstance.mDestroyed ) {
			sInstance = new TalrifenIntroView(application);
		}
		return sInstance;
	}
	
	/**
	 * The context must be an Activity, because show() and destroy() cast it to find the layout
	 * view.
	 */
	public TalrifenIntroView(Context app) {
		super(app);
		
		mAppContext = app;
		
		// getIdentifier returns 0 when the drawable is absent, so setResource() then passes 0 and
		// shows no image.
		ID_START_BG_IMG_P = getResources().getIdentifier("splashimage_phone_portrait",  "drawable", app.getPackageName());
		ID_START_BG_IMG_L = getResources().getIdentifier("splashimage_phone_landscape", "drawable", app.getPackageName());
	}
	
	public void show() {
		// change display of start image by orientation
		setResource();

		// use the precise pixel position
		setAdjustViewBounds(false);
		// FIT_XY stretches the image to the full view bounds without keeping the aspect ratio.
		setScaleType(ScaleType.FIT_XY);
		
		
		// show introview by adding the view to talrifenLayout
		int talrifenNodeId = this.getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		TalrifenLayout mainView = (TalrifenLayout)((Activity)mAppContext).findViewById(talrifenNodeId);
		mainView.addView(this);

		// Registered only after the view is attached, so rotations before show() do not reach
		// setResource().
		mAppContext.registerComponentCallbacks(this);
	}
	
	public void destroy() {
		// Set first so a configuration callback arriving during teardown cannot put an image back.
		mDestroyed = true;
		
		int talrifenNodeId = this.getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		TalrifenLayout mainView = (TalrifenLayout)((Activity)mAppContext).findViewById(talrifenNodeId);
		
		mainView.removeView(this);
		
		setImageDrawable(null);
		
		// Undoes the registration from show(); destroy() without an earlier show() still calls
		// removeView and unregister.
		mAppContext.unregisterComponentCallbacks(this);
	}
	
	public void setResource() {
		if( mDestroyed ) return;
		
		// Any orientation other than portrait, including undefined, uses the landscape image.
		if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			setImageResource(ID_START_BG_IMG_P);
		else
			setImageResource(ID_START_BG_IMG_L);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setResource();
	}

	@Override
	public void onLowMemory()  {
		
	}
}
