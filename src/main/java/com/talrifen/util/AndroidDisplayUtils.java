/*
 * Static helpers that read metrics from an Activity's default display and convert
 * density-independent pixels into pixels.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class AndroidDisplayUtils {
	private AndroidDisplayUtils() {
	}

	/**
	 * The context must be an Activity, because it is cast to reach the window manager; any other
	 * Context throws ClassCastException.
	 */
	public static final DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics result = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(result);
		return result;
	}

	public static synchronized float getScaledDensity(Context context) {
		DisplayMetrics result = getDisplayMetrics(context);
		return result.scaledDensity;
	}

	public static final float dipToPixelFloat(Context context, float dip) {
		final DisplayMetrics metrics = getDisplayMetrics(context);
		return dip * metrics.density;
	}

	/**
	 * Rounds the scaled value. At density 1.5, 10 dip gives 15 and 3 dip gives 4.5, which rounds
	 * to 5.
	 */
	public static final int dipToPixel(Context context, int dip) {
		return Math.round(dipToPixelFloat(context, dip));
	}
}
