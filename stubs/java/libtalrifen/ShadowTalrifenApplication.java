package libtalrifen;

import android.graphics.Rect;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.view.TalrifenLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in (see {@link Engine}) for TalrifenApplication's native methods.
 * nativeInitializeApplication answers with the application's onInitialized upcall;
 * nativeLoadApplication creates the main window in the layout set by nativeSetLayout and answers
 * with onLoaded.
 */
@Implements(value = TalrifenApplication.class, isInAndroidSdk = false)
public class ShadowTalrifenApplication
{
	/** Handle of the main window the stand-in creates. */
	public static final long MAIN_WINDOW_HANDLE = 1L;

	@RealObject
	private TalrifenApplication application;

	private TalrifenLayout layout;

	@Implementation
	protected void nativeNewPlatformGlobal(String key)
	{
		Engine.received("nativeNewPlatformGlobal", key);
	}

	@Implementation
	protected void nativeInitializeApplication(String key, String parameterString)
	{
		Engine.received("nativeInitializeApplication", key, parameterString);
		ReflectionHelpers.callInstanceMethod(application, "onInitialized");
	}

	@Implementation
	protected void nativeLoadApplication(String key)
	{
		Engine.received("nativeLoadApplication", key);
		load();
	}

	@Implementation
	protected void nativeLoadApplication2(String key, String adlUrl, String projectPath)
	{
		Engine.received("nativeLoadApplication2", key, adlUrl, projectPath);
		load();
	}

	private void load()
	{
		if (layout != null)
		{
			try
			{
				layout.createPlatformView(MAIN_WINDOW_HANDLE, 0L, new Rect(0, 0, layout.getWidth(), layout.getHeight()), true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		ReflectionHelpers.callInstanceMethod(application, "onLoaded");
	}

	@Implementation
	protected void nativeDestroyPlatformGlobal(String key)
	{
		Engine.received("nativeDestroyPlatformGlobal", key);
	}

	@Implementation
	protected void nativeSetActivity(String key, TalrifenActivity activity)
	{
		Engine.received("nativeSetActivity", key, activity);
	}

	@Implementation
	protected void nativeSetLayout(String key, TalrifenLayout layout)
	{
		Engine.received("nativeSetLayout", key, layout);
		this.layout = layout;
	}

	@Implementation
	protected void nativeSetDeployUpdateType(String key, String type)
	{
		Engine.received("nativeSetDeployUpdateType", key, type);
	}

	@Implementation
	protected void nativeSetLicenseDomainURL(String key, String licenseDomainUrl)
	{
		Engine.received("nativeSetLicenseDomainURL", key, licenseDomainUrl);
	}

	@Implementation
	protected void nativeCacheDBCommitAndUpdateTempToSrc(String key)
	{
		Engine.received("nativeCacheDBCommitAndUpdateTempToSrc", key);
	}

	@Implementation
	protected void nativeSendDeviceEvent(String deviceObjName, String method, String argument)
	{
		Engine.received("nativeSendDeviceEvent", deviceObjName, method, argument);
	}

	@Implementation
	protected void nativeSendTalrifenEvent(String paramKey, String requestUrl, String requestedUrl)
	{
		Engine.received("nativeSendTalrifenEvent", paramKey, requestUrl, requestedUrl);
	}

	@Implementation
	protected void nativeSendApplicationEvent(String method, String argument)
	{
		Engine.received("nativeSendApplicationEvent", method, argument);
	}

	@Implementation
	protected void nativeSendSystemEvent(String method, String argument)
	{
		Engine.received("nativeSendSystemEvent", method, argument);
	}

	@Implementation
	protected void nativeSendEnvironmentEvent(String method, String argument)
	{
		Engine.received("nativeSendEnvironmentEvent", method, argument);
	}

	@Implementation
	protected void nativeSendExtendedAPIEvent(long componentCallSessionIdx, TalrifenExAPIVariantArray argument)
	{
		Engine.received("nativeSendExtendedAPIEvent", componentCallSessionIdx, argument);
	}

	@Implementation
	protected void nativeSendFileUpDownEvent(String strGroup, String strType, String strValue)
	{
		Engine.received("nativeSendFileUpDownEvent", strGroup, strType, strValue);
	}

	@Implementation
	protected void nativeSendWrapperEvent(long node, String strGroup, String strType, String strValue)
	{
		Engine.received("nativeSendWrapperEvent", node, strGroup, strType, strValue);
	}

	@Implementation
	protected void nativeSendWrapperDeviceEvent(String strGroup, String strType)
	{
		Engine.received("nativeSendWrapperDeviceEvent", strGroup, strType);
	}

	@Implementation
	protected void nativeSendSystemUIEvent(String strGroup, String strType)
	{
		Engine.received("nativeSendSystemUIEvent", strGroup, strType);
	}

	@Implementation
	protected void nativeSendAutomationMethodEvent(String strScript, String strStack, String strUID)
	{
		Engine.received("nativeSendAutomationMethodEvent", strScript, strStack, strUID);
	}
}
