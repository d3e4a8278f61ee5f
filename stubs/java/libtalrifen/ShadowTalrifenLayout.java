package libtalrifen;

import com.talrifen.view.TalrifenLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in (see {@link Engine}) for TalrifenLayout's native method.
 */
@Implements(value = TalrifenLayout.class, isInAndroidSdk = false)
public class ShadowTalrifenLayout extends ShadowViewGroup
{
	@Implementation
	protected void setupJNI()
	{
		Engine.received("setupJNI");
	}
}
