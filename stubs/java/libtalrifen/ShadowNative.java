package libtalrifen;

import com.talrifen.Native;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in (see {@link Engine}) for the static entry points of Native. The XPush client
 * keeps each handle's connection: Connect connects it, IsConnected reports it, Disconnect ends it;
 * a command or message request succeeds on a connected handle only.
 */
@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative
{
	private static final Set<Long> CONNECTED = new HashSet<>();

	/** Forgets all (Robolectric keeps static state between tests). */
	public static synchronized void reset()
	{
		CONNECTED.clear();
	}

	@Implementation
	protected static synchronized boolean XPushNativeIsConnected(long hWnd)
	{
		Engine.received("Native.XPushNativeIsConnected", hWnd);
		return CONNECTED.contains(hWnd);
	}

	@Implementation
	protected static synchronized boolean XPushNativeConnect(long hWnd, String sHost, String sKey, String sMarketId)
	{
		Engine.received("Native.XPushNativeConnect", hWnd, sHost, sKey, sMarketId);
		CONNECTED.add(hWnd);
		return true;
	}

	@Implementation
	protected static synchronized boolean XPushNativeDisconnect(long hWnd, boolean bForceConnected)
	{
		Engine.received("Native.XPushNativeDisconnect", hWnd, bForceConnected);
		return CONNECTED.remove(hWnd);
	}

	@Implementation
	protected static synchronized boolean XPushNativeRequestMessage(long hWnd, String strTrType, Object[] args)
	{
		Engine.received("Native.XPushNativeRequestMessage", hWnd, strTrType, args);
		return CONNECTED.contains(hWnd);
	}

	@Implementation
	protected static synchronized boolean XPushNativeCommand(long hWnd, String strCmd, String strParam)
	{
		Engine.received("Native.XPushNativeCommand", hWnd, strCmd, strParam);
		return CONNECTED.contains(hWnd);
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
