/*
 * Holds the Android-side version string as a compile-time constant.
 */
package com.talrifen.util;

public class Version
{
	public static final String TALRIFEN_ANDROID_VERSION = "1.0";
}
