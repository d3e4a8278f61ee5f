package libtalrifen;

import com.talrifen.util.TalrifenThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in (see {@link Engine}) for the thread body the engine runs in a TalrifenThread.
 */
@Implements(value = TalrifenThread.class, isInAndroidSdk = false)
public class ShadowTalrifenThread
{
	@Implementation
	protected static void callThreadFunction(long state)
	{
		Engine.received("callThreadFunction", state);
	}
}
