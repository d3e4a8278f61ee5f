/*
 * Watches display rotation and sends each change to every running application as a
 * "_setOrientation" system event. The constructor picks one of two backends by API level: a
 * DisplayListener on API 17 and later, or an orientation-sensor listener before that. Both
 * backends call updateOrientation. The singleton's context is captured on the first startListener
 * or stopListening call, and it must be set before the backend starts, because the backends and
 * updateOrientation read it.
 */
package com.talrifen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManager.DisplayListener;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;

import java.util.Iterator;
import java.util.Map;

public class ScreenOrientationListener
{
	private Context mAppContext;
	/**
	 * Starts at "-1", which no rotation maps to, so the first update always differs and is sent.
	 */
	private String mOrientation = "-1";

	private static ScreenOrientationListener sInstance;

	/**
	 * A backend for OrientationSensor
	 */
	private interface ScreenOrientationListenerBackend
	{
		void startListening();

		void stopListening();
	}

	/**
	 * Pre API 17 implementation which counts on orientation sensor events to get display updates.
	 */
	private class ScreenOrientationEventListener implements ScreenOrientationListenerBackend
	{
		OrientationEventListener orientationEventListener;

		@Override
		public void startListening()
		{
			if (null == orientationEventListener)
			{
				// Created on the first start and reused, so later starts only re-enable it.
				orientationEventListener = new OrientationEventListener(mAppContext,
					SensorManager.SENSOR_DELAY_NORMAL)
				{
					@Override
					public void onOrientationChanged(int orientation)
					{
						updateOrientation();
					}
				};
			}
			orientationEventListener.enable();
		}

		@Override
		public void stopListening()
		{
			orientationEventListener.disable();
		}
	}

	/**
	 * Implementation for API 17+ uses DisplayListener to get display rotation updates.
	 */
	@SuppressLint("NewApi")
    private class ScreenOrientationDisplayListener implements ScreenOrientationListenerBackend, DisplayListener
	{
		@Override
		public void startListening()
		{
			DisplayManager dm = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			// With a null handler, callbacks arrive on the calling thread's looper.
			dm.registerDisplayListener(this, null);
		}

		@Override
		public void onDisplayAdded(int displayId)
		{
			/* Empty */
		}

		@Override
		public void onDisplayRemoved(int displayId)
		{
			/* Empty */
		}

		@Override
		public void onDisplayChanged(int displayId)
		{
			// Any display change triggers a recompute, not only a rotation. An unchanged
			// orientation sends nothing.
			updateOrientation();
		}

		@Override
		public void stopListening()
		{
			DisplayManager dm = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			dm.unregisterDisplayListener(this);
		}
	}
	private ScreenOrientationListenerBackend mBackend;

	public static ScreenOrientationListener getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ScreenOrientationListener();
		}

		return sInstance;
	}

	private ScreenOrientationListener()
	{
		if (Build.VERSION.SDK_INT >= 17)
		{
			mBackend = new ScreenOrientationDisplayListener();
		}
		else
		{
			mBackend = new ScreenOrientationEventListener();
		}
	}

	public void startListener(Context context)
	{
		// Only the first context is kept, and later ones are ignored.
		if (null == mAppContext)
		{
			mAppContext = context;
		}

		mBackend.startListening();
	}

	public void stopListening(Context context)
	{
		if (null == mAppContext)
		{
			mAppContext = context;
		}

		mBackend.stopListening();
	}

	private void updateOrientation()
	{
		String oldOrientation = mOrientation;
		WindowManager windowMgr = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowMgr.getDefaultDisplay().getRotation();
		// The mapping is 0° to "0", 90° to "3", 180° to "1" and 270° to "2". For example, turning
		// from 0° to 90° changes "0" to "3", which triggers a send.
		switch (rotation)
		{
			case Surface.ROTATION_0 :
				mOrientation = "0";
				break;
			case Surface.ROTATION_90 :
				mOrientation = "3";
				break;
			case Surface.ROTATION_180 :
				mOrientation = "1";
				break;
			case Surface.ROTATION_270 :
				mOrientation = "2";
				break;
			default :
				throw new IllegalStateException("Display.getRotation() shouldn't return that value");
		}

		// Sends only on a change, to each application in Talrifen's map, all with the same value.
		if (!oldOrientation.equals(mOrientation))
		{
			Map<String, TalrifenApplication> applications = Talrifen.getInstance().getApplications();
			Iterator<String> it = applications.keySet().iterator();
            String talrifenAppId = null;
            TalrifenApplication talrifenApp = null;
            while (it.hasNext()) {
                talrifenAppId = it.next();
                talrifenApp = applications.get(talrifenAppId);
                talrifenApp.sendSystemEvent("_setOrientation", mOrientation);                
            }    		
		}
	}
}
