package libtalrifen;

import android.content.Context;
import android.content.res.AssetManager;

import com.talrifen.Talrifen;
import com.talrifen.util.ThreadUtils;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in (see {@link Engine}) for Talrifen's native methods. nativeStart prepares and
 * loops the platform thread on a thread of its own, as the engine does.
 */
@Implements(value = Talrifen.class, isInAndroidSdk = false)
public class ShadowTalrifen
{
	@Implementation
	protected void nativeSetup(Class<Talrifen> talrifenClass, Context context, Class<Context> contextClass,
			AssetManager assetManager, Class<AssetManager> assetManagerClass)
	{
		Engine.received("nativeSetup", talrifenClass, context.getPackageName(), contextClass, assetManager, assetManagerClass);
	}

	@Implementation
	protected void nativeSetJsFlags(String flags)
	{
		Engine.received("nativeSetJsFlags", flags);
	}

	@Implementation
	protected void nativeStart()
	{
		Engine.received("nativeStart");
		final CountDownLatch prepared = new CountDownLatch(1);
		Thread platform = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ThreadUtils.preparePlatformThread();
				prepared.countDown();
				ThreadUtils.loopPlatformThread();
			}
		}, "talrifen-platform");
		platform.setDaemon(true);
		platform.start();
		try
		{
			prepared.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void nativeStop()
	{
		Engine.received("nativeStop");
	}

	@Implementation
	protected void nativeExit()
	{
		Engine.received("nativeExit");
	}
}
