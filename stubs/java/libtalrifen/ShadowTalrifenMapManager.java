package libtalrifen;

import com.talrifen.view.googlemap.TalrifenMapManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in (see {@link Engine}) for TalrifenMapManager's native method.
 */
@Implements(value = TalrifenMapManager.class, isInAndroidSdk = false)
public class ShadowTalrifenMapManager extends ShadowViewGroup
{
	@Implementation
	protected void sendWebviewEvent(int eventType)
	{
		Engine.received("sendWebviewEvent", eventType);
	}
}
