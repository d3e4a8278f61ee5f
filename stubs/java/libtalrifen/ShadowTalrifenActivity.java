package libtalrifen;

import com.talrifen.TalrifenActivity;
import com.talrifen.view.TalrifenView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Engine stand-in (see {@link Engine}) for TalrifenActivity's native methods.
 */
@Implements(value = TalrifenActivity.class, isInAndroidSdk = false)
public class ShadowTalrifenActivity extends ShadowActivity
{
	@Implementation
	protected void pausePlatform(String keyName, TalrifenView view)
	{
		Engine.received("pausePlatform", keyName, view);
	}

	@Implementation
	protected void resumePlatform(String keyName, TalrifenView view)
	{
		Engine.received("resumePlatform", keyName, view);
	}
}
