/*
 * Wraps one native platform instance, identified by a string key, and is the Java side of its
 * lifecycle, settings and event traffic. The constructor creates the native global for the key.
 * initializeApplication, loadApplication and destroy must be called on the UI thread, pass their
 * guards, then run their native work on the platform thread. The initialized and destroyed flags
 * change only in the onInitialized and onDestroyed callbacks, so loading is refused until
 * onInitialized has run. Most URL and setting accessors forward to the shared
 * TalrifenResourceManager, the send methods forward straight to native, and registered listeners
 * are called back on the UI thread.
 */
package com.talrifen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadTask;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.plugin.JavaScriptInterface;
import com.talrifen.util.FileUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class TalrifenApplication {

    private static final String LOG_TAG = new String("NXApplication");

    /**
     * Application context used for clipboard access, notification startup and media store saves.
     */
    private Context context;
    /**
     * May be null: execBrowser and setOrientation check for null, but activityFinish dereferences
     * it directly.
     */
    private TalrifenActivity mainActivity;
    private TalrifenUpdatorActivity updatorActivity;

    private TalrifenResourceManager resourceManager;

    /**
     * Passed as the first argument to most native calls; setKey only reassigns this field, so
     * later native calls use the new key.
     */
    private String key;
    /**
     * Set true only by onInitialized, not by initializeApplication, and reset to false by
     * onDestroyed.
     */
    private boolean initialized = false;
    private boolean destroyed = false;
    /**
     * Guarded by synchronizing on the list itself in add, remove, onInitialized and onError.
     */
    private List<ApplicationListener> applicationListeners;

    protected TalrifenApplication(Context context, String key) {
        this(context, key, null);
    }

    /**
     * A null rm makes the application build its own resource manager; in both cases the manager is
     * given this key, so a passed-in manager's key name is overwritten.
     */
    protected TalrifenApplication(Context context, String key, TalrifenResourceManager rm) {
        this.context = context;
        this.key = key;
        applicationListeners = new ArrayList<>();
        if( rm != null) {
            resourceManager = rm;
        } else {
            resourceManager = new TalrifenResourceManager(context);
        }
        resourceManager.setKeyName(this.key);

        // The window manager instance is created before the native global, so it already exists
        // when native setup starts.
        TalrifenWindowManager.createInstance();

        // native
        nativeNewPlatformGlobal(key);
    }

    public Context getContext() {
        return context;
    }

    public TalrifenResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(TalrifenResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public TalrifenActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * The activity, including null, is handed to native along with the key, so the Java field and
     * the native side stay in step.
     */
    protected void setMainActivity(TalrifenActivity mainActivity) {
        this.mainActivity = mainActivity;

        // native
        nativeSetActivity(this.key, this.mainActivity);
    }

    public TalrifenUpdatorActivity getUpdatorActivity() {
        return updatorActivity;
    }

    protected void setUpdatorActivity(TalrifenUpdatorActivity updatorActivity) {
        this.updatorActivity = updatorActivity;
    }

    /**
     * The layout is not kept in a Java field; only the native side receives it.
     */
    public void setLayout(TalrifenLayout layout) {
        // native
        nativeSetLayout(getKey(), layout);
    }


    public String getKey() {
        return this.key;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * A listener already present, by equals, is not added again, so each listener gets at most one
     * callback per event.
     */
    public void addApplicationListener(ApplicationListener listener) {
        synchronized (applicationListeners) {
            if (applicationListeners.contains(listener)) {
                return;
            }

            applicationListeners.add(listener);
        }
    }

    public void removeApplicationListener(ApplicationListener listener) {
        synchronized (applicationListeners) {
            if (!applicationListeners.contains(listener)) {
                return;
            }
            applicationListeners.remove(listener);
        }
    }

    /**
     * The checks run in order: UI thread, then not destroyed, then not initialized. Because
     * initialized only turns true in onInitialized, a second call made before that callback passes
     * all three checks.
     */
    public synchronized void initializeApplication() {
        if (!ThreadUtils.isUiThread()) {
            Log.e(LOG_TAG, "initializeApplication: Not on the main thread");
            throw new IllegalStateException("Not on the main thread");
        }

        if (destroyed) {
            throw new IllegalStateException("Already Destroyed");
        }

        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }

        ThreadUtils.runOnPlatformThread(new Runnable() {
            @Override
            public void run() {
                initializeApplication_internal();
            }
        });

    }

    /**
     * The order is update type, then license domain URL, then native initialization with the
     * resource manager's parameter string. Notification startup comes last and only when the
     * config enables it.
     */
    private synchronized void initializeApplication_internal() {
        nativeSetDeployUpdateType(key, TalrifenUpdateManager.getInstance().getUpdateType());

        // The bootstrap URL wins when set; for example, with no bootstrap URL the startup URL is
        // sent as the license domain.
        if(resourceManager.getBootstrapURL() == null) {
            nativeSetLicenseDomainURL(key, resourceManager.getStartupURL());
        } else {
            nativeSetLicenseDomainURL(key, resourceManager.getBootstrapURL());
        }
        nativeInitializeApplication(this.key, resourceManager.getParameterString());


        // Notification Startup
        if (resourceManager.getConfig().enableNotification()) {
            // A notification startup failure is logged and swallowed, so initialization itself
            // still completes.
            try {
                TalrifenNotificationManager.getInstance(context).startup();
            } catch (TalrifenNotificationException e){
                e.printStackTrace();
                Log.e(LOG_TAG, "TalrifenNotificationManager initialize error", e);
            }
        }

    }

    /**
     * Requires onInitialized to have already run; otherwise it throws "Not initialized" even when
     * initializeApplication was called.
     */
    public synchronized void loadApplication() {
        if (!ThreadUtils.isUiThread()) {
            Log.e(LOG_TAG, "loadApplication: Not on the main thread");
            throw new IllegalStateException("Not on the main thread");
        }

        if (destroyed) {
            throw new IllegalStateException("Already Destroyed");
        }

        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }

        ThreadUtils.runOnPlatformThread(new Runnable() {
            @Override
            public void run() {
                nativeLoadApplication(key);
            }
        });
    }

    /**
     * The key parameter shadows the field, so the native load uses the caller's key rather than
     * this instance's key.
     */
    public synchronized void loadApplication(final String key, final String adlUrl, final String projectPath) {
        if (!ThreadUtils.isUiThread()) {
            Log.e(LOG_TAG, "loadApplication: Not on the main thread");
            throw new IllegalStateException("Not on the main thread");
        }

        if (destroyed) {
            throw new IllegalStateException("Already Destroyed");
        }

        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }

        ThreadUtils.runOnPlatformThread(new Runnable() {
            @Override
            public void run() {
                nativeLoadApplication2(key, adlUrl, projectPath);
            }
        });
    }

    /**
     * Unlike loading, this does not require initialization. The destroyed flag is set only later,
     * in onDestroyed, so it stays false until that callback runs.
     */
    public synchronized void destroy() {
        if (!ThreadUtils.isUiThread()) {
            Log.e(LOG_TAG, "loadApplication: Not on the main thread");
            throw new IllegalStateException("Not on the main thread");
        }

        if (destroyed) {
            throw new IllegalStateException("Already Destroyed");
        }

        ThreadUtils.runOnPlatformThread(new Runnable() {
            @Override
            public void run() {
                nativeDestroyPlatformGlobal(getKey());
            }
        });
    }

    public void callScript(@NonNull String script) {
        if (destroyed) {
            throw new IllegalStateException("Already Destroyed");
        }

        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }

        // After the state checks, a null or empty script is silently ignored. For example,
        // "foo(1)" is sent as the "_callscript" application event with the data "(function() {
        // application.foo(1); })();".
        if (script != null && script.length() > 0) {
            StringBuilder codeScript = new StringBuilder();
            codeScript.append("(function() { application.").append(script).append("; })();");
            sendApplicationEvent("_callscript", codeScript.toString());
        }
    }

    /**
     * The six extras are read from the shared resource manager at call time, so values set through
     * this class's setters just before the call are included.
     */
    public void startActivity(@NonNull Context context, @NonNull Class<? extends TalrifenActivity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        TalrifenResourceManager rm = resourceManager;
        intent.putExtra("KeyName", rm.getKeyName());
        intent.putExtra("StartupURL", rm.getStartupURL());
        intent.putExtra("ProjectURL", rm.getProjectURL());
        intent.putExtra("StartupFilename", rm.getStartupFilename());
        intent.putExtra("BootstrapURL", rm.getBootstrapURL());
        intent.putExtra("AdlURL", rm.getADL());
        context.startActivity(intent);
    }

    /**
     * This overload changes the shared resource manager permanently. The ADL is always replaced,
     * while a null projectUrl keeps the previous project URL.
     */
    public void startActivity(@NonNull Context context, @NonNull Class<? extends TalrifenActivity> activityClass, @NonNull String adlUrl, @Nullable String projectUrl) {
        TalrifenResourceManager rm = resourceManager;
        rm.setADL(adlUrl);
        if( projectUrl != null ) {
            rm.setProjectURL(projectUrl);
        }
        startActivity(context, activityClass);
    }

    public void setBootstrapURL(String bootstrapURL) {
        resourceManager.setBootstrapURL(bootstrapURL);
    }

    public void setBootstrapURL(String bootstrapURL, boolean direct) {
        resourceManager.setBootstrapURL(bootstrapURL, direct);
    }

    /**
     * The getters in this group return the resource manager value.
     */
    public String getBootstrapURL() {
        return resourceManager.getBootstrapURL();
    }

    public void setProjectURL(String projectURL) {
        resourceManager.setProjectURL(projectURL);
    }

    public String getProjectURL() {
        return resourceManager.getProjectURL();
    }

    /**
     * Uses the resource manager's setAdlURL, a separate method from the setADL used by setADL
     * below.
     */
    @Deprecated
    public void setAdlURL(String adlURL) {
        resourceManager.setAdlURL(adlURL);
    }

    @Deprecated
    public String getAdlURL() {
        return resourceManager.getAdlURL();
    }

    public void setADL(String adlURL) {
        resourceManager.setADL(adlURL);
    }

    public String getADL() {
        return resourceManager.getADL();
    }

    public void setThreadCount(int threadCount) {
        resourceManager.setThreadCount(threadCount);
    }

    public int getThreadCount() {
        return resourceManager.getThreadCount();
    }

    public void setScreenId(String id) {
        resourceManager.setScreenid(id);
    }

    public String getScreenId() {
        return resourceManager.getScreenid();
    }

    /**
     * Goes only to native and is not stored. initializeApplication_internal later sends the update
     * manager's type through the same native call.
     */
    public void setDeployUpdateType(String type) {
        // native
        nativeSetDeployUpdateType(key, type);
    }

    /**
     * Goes only to native. initializeApplication_internal sends the bootstrap or startup URL
     * through the same native call.
     */
    public void setLicenseDomainURL(String licenseDomainUrl) {
        // native
        nativeSetLicenseDomainURL(key, licenseDomainUrl);
    }

////////// native declares

    private native void nativeNewPlatformGlobal(String key);
    private native void nativeInitializeApplication(String key, String parameterString);
    private native void nativeLoadApplication(String key);
    private native void nativeLoadApplication2(String key, String adlUrl, String projectPath);
    private native void nativeDestroyPlatformGlobal(String key);
    private native void nativeSetActivity(String key, TalrifenActivity activity);
    private native void nativeSetLayout(String key, TalrifenLayout layout);
    private native void nativeSetDeployUpdateType(String key, String type);
    private native void nativeSetLicenseDomainURL(String key, String licenseDomainUrl);

    /**
     * Called from onLoaded on the platform thread, one second after loading.
     */
    private native void nativeCacheDBCommitAndUpdateTempToSrc(String key);

    private native void nativeSendDeviceEvent(String deviceObjName, String method, String argument);
    private native void nativeSendTalrifenEvent(String paramKey, String requestUrl, String requestedUrl);
    private native void nativeSendApplicationEvent(String method, String argument);
    private native void nativeSendSystemEvent(String method, String argument);
    private native void nativeSendEnvironmentEvent(String method, String argument);
    private native void nativeSendExtendedAPIEvent(long componentCallSessionIdx, TalrifenExAPIVariantArray argument);
    private native void nativeSendFileUpDownEvent(String strGroup, String strType, String strValue);
    private native void nativeSendWrapperEvent(long Node, String strGroup, String strType, String strValue);
    private native void nativeSendWrapperDeviceEvent(String strGroup, String strType);
    private native void nativeSendSystemUIEvent(String strGroup, String strType);
    private native void nativeSendAutomationMethodEvent(String strScript, String strStack, String strUID);

    ////////// native call functions

    private void execDeviceAPI(String payload) throws JSONException, IOException {
        // A new JavaScriptInterface is built for every payload. JSON and IO exceptions from exec
        // propagate to the caller.
        JavaScriptInterface jif = new JavaScriptInterface(this);
        jif.exec(payload, context);
    }

    private void execBrowser(String url) {
        // Without a main activity the URL is dropped and nothing is opened.
        if (mainActivity != null) {
            Browser browser = new Browser(mainActivity);
            browser.execBrowser(url);
        }
    }

    private String getParameterString() {
        return resourceManager.getParameterString();
    }

    /**
     * Clearing through setMainActivity rather than the field also tells native that the activity
     * is gone; this needs a non-null mainActivity.
     */
    private void activityFinish() {
        mainActivity.finish();
        setMainActivity(null);
    }

    /**
     * The result is always true, regardless of whether the download can be started.
     */
    public boolean fileUpDownload(String url, String postdata, String headers, String referer, String cookies) {
        Log.i(LOG_TAG, "fileUpDownload() url : " + url);

        HashMap<String, String> headersMap = new HashMap<String, String>();
        if(headers != null && headers.length() >0 ) {
            // Headers are CRLF-separated. For example, "Accept: text/html\r\nX" gives key "Accept"
            // with value " text/html", leading space kept, and "X" is dropped because it has no
            // colon.
            String[] headerList = headers.split("\r\n");
            for (String s : headerList){
                // split only at the first colon so values containing ':' stay intact
                String[] sub = s.split(":", 2);

                if(sub.length >= 2){
                    String key = sub[0];
                    String value = sub[1];
                    // For a repeated header name, the later line overwrites the earlier one.
                    headersMap.put(key,value);
                }
            }
        }

        // A non-empty referer or cookie string replaces any Referer or Cookie entry parsed from
        // the headers, since these puts come after the loop.
        if(referer != null && referer.length() >0 ){
            headersMap.put("Referer",referer);
        }

        if(cookies != null && cookies.length() >0 ){
            headersMap.put("Cookie",cookies);
        }

        // Only a null postdata takes the FileDownload path; any non-null postdata, even an empty
        // string, builds a FileDownloadTask.
        if (postdata == null) {
            FileDownload.getInstance().download(url, null ,headersMap);
        }
        else {
            new FileDownloadTask(this, url, postdata , headersMap);
        }

        return true;
    }

    public void findClick(boolean bMulti) {
        Log.i(LOG_TAG, "findClick() bMulti : " + bMulti);

        FileUpload.getInstance().findClick(bMulti);
    }

    private void setOrientation(int orientation) {

        Log.i(LOG_TAG, " setOrientation orientation : " + orientation);

        if (mainActivity == null)
            return;

        // Codes map as 0 portrait, 1 reverse portrait, 2 reverse landscape, 3 landscape. Any other
        // code leaves the current request unchanged; for example, 2 requests reverse landscape.
        switch (orientation) {
            case 0:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 2:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 3:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first clip item's text. The result is "" when there is no clipboard service, no
     * primary clip, or an item without text.
     */
    public String getClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                CharSequence text = item.getText();
                return text != null ? text.toString() : "";
            }
        }
        return "";
    }

    public void setClipboard(String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // "CF_TEXT" is only the clip's user-visible label; the copied content is the text
            // argument.
            ClipData clip = ClipData.newPlainText("CF_TEXT", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    public void saveMediaStore(String fullPath, int mediaType) {
        FileUtils.saveMediaStore(getContext(), fullPath, mediaType);
    }

    /**
     * These send methods call native on the caller's thread, unlike the lifecycle methods, which
     * post their native work to the platform thread.
     */
    public void sendDeviceEvent(String objID, String methodID, String data) {
        // native
        nativeSendDeviceEvent(objID, methodID, data);
    }


    /**
     * Arguments are passed positionally into native parameters named paramKey, requestUrl and
     * requestedUrl.
     */
    public void sendTalrifenEvent(String objID, String methodID, String data) {
        // native
        nativeSendTalrifenEvent(objID, methodID, data);
    }


    public void sendApplicationEvent(String methodID, String data) {
        // native
        nativeSendApplicationEvent(methodID, data);
    }


    public void sendSystemEvent(String objID, String data) {
        // native
        nativeSendSystemEvent(objID, data);
    }

    public void sendEnvironmentEvent(String objID, String data) {
        // native
        nativeSendEnvironmentEvent(objID, data);
    }


    public void sendExtendedAPIEvent(long exAPIContext, TalrifenExAPIVariantArray data) {
        // native
        nativeSendExtendedAPIEvent(exAPIContext, data);
    }

    public void sendFileUpDownEvent(String strGroup, String strType, String strValue) {
        // native
        nativeSendFileUpDownEvent(strGroup,strType,strValue);
    }

    public void sendWrapperEvent(long Node, String id, String type, String valSrc) {
        // native
        nativeSendWrapperEvent(Node, id, type, valSrc);
    }

    public void sendWrapperDeviceEvent(String methodId, String data) {
        // native
        nativeSendWrapperDeviceEvent(methodId, data);
    }

    public void sendSystemUIEvent(String strGrpup, String strType) {
        // native
        nativeSendSystemUIEvent(strGrpup, strType);
    }

    public void sendAutomationMethodEvent(String strScript, String strStack, String strUID) {
        // native
        nativeSendAutomationMethodEvent(strScript, strStack, strUID);
    }

////////// native call functions end

    @CallSuper
    protected void onInitialized() {
        // The flag is set before any listener runs, so listener code already sees isInitialized()
        // as true. The lock is held only while posting, not while listeners run.
        initialized = true;
        synchronized (applicationListeners) {
            for (final ApplicationListener listener : applicationListeners) {
                // Each listener reference is captured in its own Runnable, so removing a listener
                // after posting does not cancel a callback that is already queued.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitialized();
                    }
                });
            }
        }
    }

    @CallSuper
    protected void onLoaded() {
        // The cache commit is delayed by 1000 ms on the platform thread, while setFirstRun runs
        // immediately, so first-run marking happens before the commit.
        ThreadUtils.postToPlatformThread(new Runnable() {
            @Override
            public void run() {
                nativeCacheDBCommitAndUpdateTempToSrc(key);
            }
        }, 1000L);

        Talrifen.getInstance().setFirstRun();
    }

    @CallSuper
    protected void onDestroyed() {
        // After these assignments every guarded method throws "Already Destroyed", and clearing
        // the listeners ends all later callbacks.
        initialized = false;
        destroyed = true;
        applicationListeners.clear();

        // Releasing the key last lets the Talrifen registry drop this instance once its state is
        // final.
        Talrifen.getInstance().releaseApplication(key);
    }

    /**
     * Errors leave both flags unchanged; each registered listener receives the same eventType on
     * the UI thread.
     */
    @CallSuper
    protected void onError(final int eventType) {
        synchronized (applicationListeners) {
            for (final ApplicationListener listener : applicationListeners) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(eventType);
                    }
                });
            }
        }
    }

    /**
     * Both callbacks are delivered through ThreadUtils.runOnUiThread, so implementations can touch
     * views directly.
     */
    public interface ApplicationListener {
        void onInitialized();
        void onError(int eventType);
    }
}
