/*
 * Declares static JNI entry points whose bodies live in a native library. The push methods take a
 * long handle first and return a boolean. Calling any method before that library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.talrifen;

public class Native
{
	public static native boolean XPushNativeIsConnected(long hWnd);
	public static native boolean XPushNativeConnect(long hWnd, String sHost, String sKey, String sMarketId);
	public static native boolean XPushNativeDisconnect(long hWnd, boolean bForceConnected);
	public static native boolean XPushNativeRequestMessage(long hWnd, String strTrType, Object[] args);
	public static native boolean XPushNativeCommand(long hWnd, String strCmd, String strParam);

	public static native void GetSDcardPath(String strParam);
	public static native void GetMimeType(String strParam);
	
	public static native void ShowErrorMsg();
	public static native void DesktopMode();

	public static native void IntervalKickTimer(int nInterval, long mIntervalreference);	
	public static native void TalrifenConfigMode();	
	
}
