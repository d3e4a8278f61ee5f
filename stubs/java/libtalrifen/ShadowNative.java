package libtalrifen;

import com.talrifen.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in (see {@link Engine}) for the static entry points of Native.
 */
@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative
{
	@Implementation
	protected static boolean XPushNativeIsConnected(long hWnd)
	{
		Engine.received("Native.XPushNativeIsConnected", hWnd);
		return false;
	}

	@Implementation
	protected static boolean XPushNativeConnect(long hWnd, String sHost, String sKey, String sMarketId)
	{
		Engine.received("Native.XPushNativeConnect", hWnd, sHost, sKey, sMarketId);
		return false;
	}

	@Implementation
	protected static boolean XPushNativeDisconnect(long hWnd, boolean bForceConnected)
	{
		Engine.received("Native.XPushNativeDisconnect", hWnd, bForceConnected);
		return false;
	}

	@Implementation
	protected static boolean XPushNativeRequestMessage(long hWnd, String strTrType, Object[] args)
	{
		Engine.received("Native.XPushNativeRequestMessage", hWnd, strTrType, args);
		return false;
	}

	@Implementation
	protected static boolean XPushNativeCommand(long hWnd, String strCmd, String strParam)
	{
		Engine.received("Native.XPushNativeCommand", hWnd, strCmd, strParam);
		return false;
	}

	@Implementation
	protected static void GetSDcardPath(String strParam)
	{
		Engine.received("Native.GetSDcardPath", strParam);
	}

	@Implementation
	protected static void GetMimeType(String strParam)
	{
		Engine.received("Native.GetMimeType", strParam);
	}

	@Implementation
	protected static void ShowErrorMsg()
	{
		Engine.received("Native.ShowErrorMsg");
	}

	@Implementation
	protected static void DesktopMode()
	{
		Engine.received("Native.DesktopMode");
	}

	@Implementation
	protected static void IntervalKickTimer(int nInterval, long mIntervalreference)
	{
		Engine.received("Native.IntervalKickTimer", nInterval, mIntervalreference);
	}

	@Implementation
	protected static void TalrifenConfigMode()
	{
		Engine.received("Native.TalrifenConfigMode");
	}
}
