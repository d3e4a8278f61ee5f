/*
 * Hosts the platform's main drawing view in a FrameLayout and manages what is layered over it: a
 * splash screen during loading, extra platform windows and plugin views, timers keyed by window
 * handle, extended API objects and push-topic records. Loading starts in loadApplication, which
 * copies launch-intent extras into the resource manager, shows the splash and, once the
 * application reports it is initialized, loads the startup content and runs the intent script.
 * Creating, removing and moving views are wrapped in ThreadUtils.UiTask subclasses whose delegates
 * do the view work. The two creation tasks use a ConditionVariable so the caller waits, with a
 * timeout, for the new view. A single field holds the current splash, and any existing splash is
 * closed before a new one is shown.
 */
package com.talrifen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.TalrifenExtendedAPIException;
import com.talrifen.TalrifenExtendedAPIManager;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.common.AlertManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.MakeTimer;
import com.talrifen.timer.TimerException;
import com.talrifen.timer.TimerKey;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.TalrifenApplicationScroll;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Child order matters: the main view is inserted at index 0, and showSplash later adds the splash
 * on top of it, so the splash covers the main view until closeSplash removes it.
 */
public class TalrifenLayout extends FrameLayout {

    /**
     * Assigned only by loadApplication. initBootstrapFromIntent, showSplash, the splash views and
     * the view-creation tasks all read it, so loadApplication must run before any of them.
     */
    private TalrifenApplication application;

    /**
     * Created by the constructors, except in edit mode, where it stays null. PlatformViewTask
     * reuses this instance as the main window instead of building a new one.
     */
    private TalrifenView mainView;

    /**
     * destroyWindowBitmapCache recycles this bitmap and clears it. getWindowBitmapCache returns
     * the same reference, so a caller must not keep using a bitmap it obtained before the cache
     * was destroyed.
     */
    private Bitmap windowBitmapCache = null;

    private static final String LOG_TAG = "TalrifenLayout";

    /**
     * Holds the intent's "script" extra from initBootstrapFromIntent until
     * loadApplication_internal passes it to application.callScript. It is null when the intent had
     * no such extra.
     */
    private String script = null;

    /**
     * Keyed by timer id text plus window handle, so the same id can be used on different windows.
     * The methods that change it are synchronized as well, which makes each check-then-put or
     * check-then-remove sequence atomic.
     */
    private Map<TimerKey, Object> timerList = Collections.synchronizedMap(new HashMap<TimerKey, Object>());


    /**
     * In edit mode the constructor returns before creating the main view, so a layout editor sees
     * an empty frame and getMainView returns null.
     */
    public TalrifenLayout(Context context)
    {
        super(context);
        setupJNI();

        if (isInEditMode()) {
            return;
        }

        mainView = new TalrifenView(context);
        addView(mainView, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    public TalrifenLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        setupJNI();
    }

    public TalrifenLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupJNI();

        if (isInEditMode()) {
            return;
        }

        mainView = new TalrifenView(context);
        addView(mainView, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /**
     * The event goes to the children first, so a focused child still receives the tab key.
     * Afterwards the tab is reported as handled whenever this layout or any descendant holds
     * focus, which keeps focus from moving out of the layout.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean value = super.dispatchKeyEvent(event);

        // Consume the tab key while this layout has focus.
        if (hasFocus() && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
            return true;
        }
        return value;
    }

    /**
     * Applies the bootstrap settings passed in the launching intent to the resource manager.
     *
     * @param context
     */

    public void initBootstrapFromIntent(Context context)
    {
        // The context must be an Activity, otherwise this cast throws; loadApplication passes
        // getContext().
        Intent intent = ((Activity)context).getIntent();
        if(intent == null) {
            return;
        }

        // Needs application, so loadApplication sets that field before calling this method.
        TalrifenResourceManager manager = application.getResourceManager();

        Log.d(LOG_TAG, "intent: " + intent.toString());

        // Any of these extras may be missing. The null checks below leave the manager's current
        // value in place for each missing one.
        String keyName = intent.getStringExtra("KeyName");
        String startupURL = intent.getStringExtra("StartupURL");
        String projectURL = intent.getStringExtra("ProjectURL");
        String bootstrapURL = intent.getStringExtra("BootstrapURL");
        String adlURL = intent.getStringExtra("AdlURL");
        String startupFilename = intent.getStringExtra("StartupFilename");
        script = intent.getStringExtra("script");

        Log.i(LOG_TAG,"startupURL : " + startupURL);
        Log.i(LOG_TAG,"projectURL : " + projectURL);
        Log.i(LOG_TAG,"bootstrapURL : " + bootstrapURL);
        Log.i(LOG_TAG,"startupFilename : " + startupFilename);

        TalrifenUpdateManager updater = TalrifenUpdateManager.getInstance(context);
        String updateType = updater.getUpdateType();

        // The direct flag is set here, before the bootstrap URL is applied, because
        // setBootstrapURL receives manager.isDirect(). With update type "server", the bootstrap
        // URL is set with direct equal to true.
        if(updateType.equals("server")) {
            manager.setDirect(true);
            Log.i(LOG_TAG, "updateType : " + updateType + ", direct : " + manager.isDirect());
        }

        if(keyName != null) {
            manager.setKeyName(keyName);
        }

        if(startupURL != null) {
            manager.setStartupURL(startupURL);
        }

        if(projectURL != null) {
            manager.setProjectURL(projectURL);
        }

        if(startupFilename != null) {
            manager.setStartupFilename(startupFilename);
        }

        if(bootstrapURL != null){
            manager.setBootstrapURL(bootstrapURL, manager.isDirect());
        }

        if(adlURL != null) {
            manager.setAdlURL(adlURL);
        }

        //Intent BootstrapURL Check License
        if(bootstrapURL == null) {
            //BootstrapURL is null then StartupURL setting
            application.setLicenseDomainURL(manager.getStartupURL());
        }else{
            // This branch runs when the intent supplied a bootstrap URL. Otherwise the license
            // domain is taken from the manager's startup URL, which is the intent's StartupURL if
            // one was given just above.
            application.setLicenseDomainURL(bootstrapURL);
        }

        // deploy update type
        application.setDeployUpdateType(TalrifenUpdateManager.getInstance(context).getUpdateType());
    }

    /**
     * Registered by loadApplication only when the application was not yet initialized. It receives
     * either the success callback or an error code from initializeApplication.
     */
    private TalrifenApplication.ApplicationListener applicationListener = new TalrifenApplication.ApplicationListener() {

        @Override
        public void onInitialized() {
            // Continues the load that loadApplication started, now that the application is ready.
            loadApplication_internal();
        }

        @Override
        public void onError(int errorCode) {
            // The splash is removed first, so the failure dialog is not hidden behind the loading
            // screen. The error code itself is not used to pick the message.
            closeSplash();

            ResourceUtils resourceUtils = ResourceUtils.getInstance();
            String failString = resourceUtils.getStringFromResourceName("loadingFail");

            TalrifenActivity talrifenActivity = application.getMainActivity();
            final Activity activity = talrifenActivity;

            final AlertDialog dialog = new  AlertDialog.Builder(activity)
                    .setMessage(failString)
                    .setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The dialog can only be closed through its OK button, because both touching outside
            // and the back key are disabled.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    /**
     * loads application
     * @param application application to load into this layout
     */
    public void loadApplication(TalrifenApplication application) {
        // The order of these steps matters. The layout back-reference and the application field
        // come first, because initBootstrapFromIntent and showSplash both read application.
        this.application = application;
        application.setLayout(this);

        initBootstrapFromIntent(getContext());

        // The splash is added before loading starts, so it stays visible over the main view until
        // closeSplash or dismissLoadingDialog removes it.
        showSplash();

        // When the application is already initialized, no callback will arrive. The load is
        // therefore posted to the UI thread directly, and it runs after this method returns.
        if (application.isInitialized()) {
            ThreadUtils.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    loadApplication_internal();
                }
            });
        } else {
            // The listener is added before initializeApplication is called, so a callback fired
            // during that call is not missed.
            application.addApplicationListener(applicationListener);
            application.initializeApplication();
        }
    }

    /**
     * The ADL value from the resource manager decides which load runs. When it is present, the key
     * name, ADL URL and project URL are passed explicitly; otherwise the application loads from
     * its own settings. After either load, the intent script runs, which may be null.
     */
    protected void loadApplication_internal() {

        // initialized resource manager
        TalrifenResourceManager manager = application.getResourceManager();

        // adl url 확인하여 존재하면 loadApplication
        String adlUrl = manager.getADL();
        if (adlUrl != null) {
            String keyName = manager.getKeyName();
            String projectUrl = manager.getProjectURL();
            application.loadApplication(keyName, adlUrl, projectUrl);
        } else {
            application.loadApplication();
        }

        // read-script for Application startup.
        application.callScript(script);

        // notification에 의해 들어온 application이면.
        TalrifenActivity activity = application.getMainActivity();
        // The launch intent is handed to the notification manager only when a main activity exists
        // and notifications are enabled in the config. Events are enabled before handleMessage so
        // the message can raise them.
        if (activity != null && Talrifen.getInstance().getConfig().enableNotification()) {
            TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance();
            nm.setEnableEvents(true);
            nm.handleMessage(activity.getIntent());
        }
    }

    /**
     * This can be called more than once, because the null check makes later calls do nothing.
     */
    public void destroyWindowBitmapCache() {
        if (windowBitmapCache != null) {
            windowBitmapCache.recycle();
            windowBitmapCache = null;
        }
    }

    public Bitmap getWindowBitmapCache() {
        return windowBitmapCache;
    }

    /**
     * Returns this same instance.
     */
    public TalrifenLayout getMainLayout() {
        return this;
    }

    /**
     * onPause, onResume and onDestroy only forward to the main view. They would throw in edit
     * mode, where the main view is null.
     */
    public void onPause() {
        getMainView().onPause();
    }

    public void onResume() {
        getMainView().onResume();
    }

    public void onDestroy() {
        getMainView().onDestroy();
    }

    public TalrifenView getMainView() {
        return mainView;
    }

    /**
     * Replaces the field only. The view added as a child in the constructor stays in the layout.
     */
    public void setMainView(TalrifenView mainView) {
        this.mainView = mainView;
    }

    /**
     * Builds or reuses a platform view through PlatformViewTask. A UI task failure is rethrown as
     * TalrifenWindowException, and the result is whatever the task stored by the time execute
     * returned.
     */
    public TalrifenView createPlatformView(long handle, long parent_window_handle, Rect rect, boolean isMain) throws TalrifenWindowException {
        PlatformViewTask task = new PlatformViewTask(this, handle, parent_window_handle, rect, isMain);

        try {
            task.execute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }

        return task.getPlatformView();
    }

    /**
     * If the window handle is 0, the parent is null, or the parent's handle differs from
     * windowHandle, the plugin is attached to the main view instead. For example, windowHandle 0
     * with any parent falls back to the main view.
     */
    public TalrifenPluginView createPluginView(String pluginName, long elementHandle, long windowHandle, Rect rect, TalrifenView parent) throws TalrifenPluginException {
        PluginViewTask task = new PluginViewTask(this, pluginName);
        task.setHandle(elementHandle);
        // Check a window handle.
        boolean condition = (windowHandle == 0) || (parent == null) || (parent.getHandle() != windowHandle);
        if (condition) {
            windowHandle = getMainView().getHandle();
            parent = getMainView();
        }

        // setParent also copies the parent's handle into the task, so parentHandle always matches
        // the chosen parent.
        task.setParent(parent);
        task.setRect(rect);

        try {
            task.execute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }

        return task.getPluginView();
    }

    /**
     * The handle is taken from a TalrifenView or a TalrifenPluginView. Any other view type is
     * removed with handle 0. A UI task failure is rethrown as TalrifenPluginException.
     */
    public void destroyView(final View view) throws TalrifenPluginException {
        try {
            long handle = 0;
            if (view instanceof TalrifenView) {
                TalrifenView platform = (TalrifenView) view;
                handle = platform.getHandle();
            } else if (view instanceof TalrifenPluginView) {
                TalrifenPluginView pluginView = (TalrifenPluginView) view;
                handle = pluginView.getHandle();
            }

            new RemoveViewTask(view, handle).execute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
    }

    /**
     * Resizes and moves an existing child to rect. Failures are rethrown as
     * TalrifenWindowException.
     */
    public void updateChildPosition(View view, Rect rect) throws TalrifenWindowException {
        try {
            new UpdatePositionTask(view, rect).execute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
    }

    /**
     * 최근기록 화면 숨김 API
     * PlatformView와 PluginView 인스턴스별로 호출한다.
     */
    public void setSecure(View view, boolean secure) {
        // From API 17, a TalrifenView is secured only on its own SurfaceView, so other windows
        // stay capturable. Any other view, or an older API level, sets FLAG_SECURE on the whole
        // activity window.
        if (Build.VERSION.SDK_INT >= 17) {
            if (view instanceof TalrifenView) {
                TalrifenView platform = (TalrifenView) view;
                setSecure_internal(platform, secure);
            } else {
                setSecure_internal(secure);
            }
        } else {
            setSecure_internal(secure);
        }
    }

    /**
     * 최근기록 화면 숨김 API
     * 기본적으로 TalrifenActivity 인스턴스를 활용한다.
     */
    public void setSecure(boolean secure) {
        setSecure_internal(secure);
    }

    /**
     * SurfaceView.setSecure exists from API 17. The else branch falls back to securing the
     * activity window.
     */
    private void setSecure_internal (TalrifenView platform, boolean secure) {
        if (Build.VERSION.SDK_INT >= 17) {
            platform.renderer.getSurfaceView().setSecure(secure);
        } else {
            setSecure_internal(secure);
        }
    }

    private void setSecure_internal (boolean secure) {
        // Nothing happens when there is no TalrifenActivity instance. Otherwise FLAG_SECURE is set
        // or cleared on that activity's window.
        Activity activity = TalrifenActivity.getInstance();
        if (activity == null) return;

        if (secure) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * A creation task for a platform window. Its delegate closes the condition in begin, builds
     * the view in execute and opens the condition in finally, and end waits up to 3000 ms. The
     * caller therefore returns either once the view is ready or after that timeout.
     */
    class PlatformViewTask extends ThreadUtils.UiTask {

        protected Context context;
        protected TalrifenLayout layout;
        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;
        protected boolean isMain = false;
        protected TalrifenView platformView;
        /**
         * This is per task, so concurrent creations do not wake each other.
         */
        protected ConditionVariable condition;

        public PlatformViewTask(final TalrifenLayout layout, long handle, long parentHandle, Rect rect, boolean isMain) {
            super();
            this.layout = layout;
            context = this.layout.getContext();
            this.handle = handle;
            this.parentHandle = parentHandle;
            this.rect = rect;
            this.isMain = isMain;

            condition = new ConditionVariable();

            this.setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    // Closing the condition resets it, so end cannot return before execute reopens
                    // it or the timeout passes.
                    condition.close();
                    return true;
                }

                @Override
                public void execute(ThreadUtils.UiTask task) {
                    PlatformViewTask uiTask = (PlatformViewTask) task;
                    try {
                        // The main window reuses the view the constructor added, because that view
                        // is already a child of this layout. Other windows get a new TalrifenView.
                        if (uiTask.isMain()) {
                            platformView = uiTask.getLayout().getMainView();
                        }
                        else {
                            platformView = new TalrifenView(context);
                        }
                        // The view gets the layout's application and its native handles before it
                        // is logged, registered or attached.
                        platformView.setApplication(layout.application);
                        platformView.setup(uiTask.getHandle(), uiTask.getParentHandle());

                        Log.d(LOG_TAG, "PlatformViewTask"
                                + " RECT<" + uiTask.getRect().left + "," + uiTask.getRect().top + ","
                                + uiTask.getRect().right + "," + uiTask.getRect().bottom + ">");

                        // Main Window인 경우 캡쳐방지 처리
                        if (uiTask.isMain()) {
                            // Screenshot prevention is applied only to the main window, and only
                            // when the native side asks for it. It goes through
                            // setSecure(boolean), so the whole activity window is secured.
                            if (platformView.nativeIsPreventScreenshot()) {
                                setSecure(true);
                            }
                        } else {
                            // A secondary window's surface is placed in the media overlay layer
                            // above the main surface. The window starts invisible, and
                            // UpdatePositionTask later makes it visible.
                            platformView.renderer.getSurfaceView().setZOrderMediaOverlay(true);
                            platformView.setVisibility(View.INVISIBLE);
                        }

                        // add to window manager.
                        TalrifenWindowManager.getInstance().addWindow(platformView);

                        // add to frame layout. this must be executed in the UI_THREAD.
                        // target view doesn't have parent view.
                        if (!uiTask.isMain()) {
                            FrameLayout.LayoutParams params = null;
                            // An empty rect gives a WRAP_CONTENT size. Otherwise the rect's width
                            // and height are used. For example, rect (50,100,350,500) gives
                            // 300x400.
                            if (uiTask.getRect().isEmpty()) {
                                params = new FrameLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            } else {
                                params = new FrameLayout.LayoutParams(
                                        uiTask.getRect().width(), uiTask.getRect().height());
                            }

                            int mleft = uiTask.rect.left;
                            int mtop = uiTask.rect.top;
                            // With top-left gravity, the left and top margins act as absolute
                            // coordinates. The rect above lands at x 50, y 100.
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.setMargins(mleft, mtop, 0, 0);

                            // Only secondary windows are added here, because the main view is
                            // already a child of this layout.
                            TalrifenLayout.this.addView(platformView, params);
                        }
                    } finally {
                        // The condition is opened in finally, so a thrown exception still releases
                        // the waiting end instead of making it wait the full timeout.
                        condition.open();
                    }

                }

                @Override
                public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    // Waits at most 3000 ms. After a timeout, getPlatformView returns whatever
                    // execute had stored by then.
                    condition.block(3000);
                    return true;
                }
            });
        }

        public TalrifenLayout getLayout() {
            return layout;
        }

        public Rect getRect() {
            return rect;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public long getHandle() {
            return handle;
        }

        public long getParentHandle() {
            return parentHandle;
        }

        public boolean isMain() {
            return isMain;
        }

        public void setMain(boolean isMain) {
            this.isMain = isMain;
        }

        public TalrifenView getPlatformView() {
            return platformView;
        }
    }

    /**
     * The plugin counterpart of PlatformViewTask, with the same close, open and wait handshake but
     * a 5000 ms wait. The plugin view is attached to the parent view's renderer container rather
     * than to this layout.
     */
    class PluginViewTask extends ThreadUtils.UiTask {
        protected String pluginName;
        /**
         * Passed to newPluginView as it stands. It stays null unless setObjectId is called, and
         * createPluginView does not call it.
         */
        protected String objectId;
        protected Context context;
        protected TalrifenLayout layout;
        protected TalrifenView parent;
        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;
        protected TalrifenPluginView pluginView;
        protected ConditionVariable condition;

        public PluginViewTask(TalrifenLayout layout, String pluginName) {
            super();
            this.layout = layout;
            context = this.layout.getContext();
            this.pluginName = pluginName;

            condition = new ConditionVariable();

            this.setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    condition.close();
                    return true;
                }

                @Override
                public void execute(ThreadUtils.UiTask task) {
                    PluginViewTask uiTask = (PluginViewTask) task;
                    try
                    {
                        // These handle, parentHandle and rect values are the task's own fields,
                        // filled by createPluginView through setHandle, setParent and setRect.
                        pluginView = TalrifenPluginManager.getInstance().newPluginView(application, uiTask.pluginName, uiTask.objectId, uiTask.context);
                        pluginView.setHandle(handle, parentHandle);
                        pluginView.init();

                        Log.d(LOG_TAG, "PluginViewTask"
                                + " RECT<" + rect.left + "," + rect.top + ","
                                + rect.right + "," + rect.bottom + ">");

                        FrameLayout.LayoutParams params = null;
                        // The same size rule as for platform windows: an empty rect gives
                        // WRAP_CONTENT, otherwise the rect's width and height.
                        if (rect.isEmpty()) {
                            params = new FrameLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        } else {
                            params = new FrameLayout.LayoutParams(
                                    rect.width(), rect.height());
                        }

                        int mleft = rect.left;
                        int mtop = rect.top;
                        int mright = rect.right;
                        int mbottom = rect.bottom;
                        // Unlike PlatformViewTask, no gravity is set here. Only the left and top
                        // margins position the plugin inside its container.
                        params.setMargins(mleft, mtop, 0, 0);

                        TalrifenWindowManager.getInstance().addWindow((TalrifenWindow)pluginView);
                        // The view is registered with the window manager before it is attached,
                        // and it joins the parent's renderer container, not this layout.
                        parent.renderer.container.addView((View)pluginView, params);
                    } catch (TalrifenPluginException e) {
                        // A plugin creation error is only printed. pluginView may then be null or
                        // half set up, and createPluginView returns it without throwing.
                        e.printStackTrace();
                    } finally {
                        condition.open();
                    }
                }

                @Override
                public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    // Waits up to 5000 ms for execute to open the condition.
                    condition.block(5000);
                    return true;
                }

            });
        }

        public String getObjectId()
        {
            return objectId;
        }

        public void setObjectId(String objectId)
        {
            this.objectId = objectId;
        }

        public Rect getRect()
        {
            return rect;
        }

        public void setRect(Rect rect)
        {
            this.rect = rect;
        }

        public long getHandle()
        {
            return handle;
        }

        public void setHandle(long handle)
        {
            this.handle = handle;
        }

        public long getParentHandle()
        {
            return parentHandle;
        }

        public void setParentHandle(long parentHandle)
        {
            this.parentHandle = parentHandle;
        }

        /**
         * The parent must not be null, because its handle is read at once. createPluginView
         * guarantees that by falling back to the main view.
         */
        public void setParent(TalrifenView parent) {
            this.parent = parent;
            this.parentHandle = parent.getHandle();
        }

        public String getPluginName() {
            return pluginName;
        }

        public TalrifenPluginView getPluginView() {
            return pluginView;
        }
    }


    /**
     * Removes a window's registration by handle, detaches the view from its parent, and releases
     * it if it is a plugin. begin and end do nothing, so no waiting is done.
     */
    class RemoveViewTask extends ThreadUtils.UiTask {
        protected View view;
        protected long handle;

        public RemoveViewTask(final View view, long handle) {
            super();

            this.view = view;
            this.handle = handle;

            this.setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public void execute(ThreadUtils.UiTask task) {
                    // remove from window manager.
                    TalrifenWindowManager.getInstance().removeWindow(((RemoveViewTask)task).getHandle());

                    // remove from frame layout. this must be executed in the UI_THREAD.
                    View view = ((RemoveViewTask)task).getView();
                    // Assumes the view's parent is a FrameLayout. A view that is already detached
                    // has a null parent here.
                    FrameLayout frame = (FrameLayout)(view.getParent());
                    frame.removeView(view);

                    // Plugin인 경우,
                    if (view instanceof TalrifenPluginView) {
                        // A plugin is released only after it has left both the window manager and
                        // its parent view.
                        TalrifenPluginView pluginView = (TalrifenPluginView) view;
                        pluginView.release();
                    }
                }

                @Override
                public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    return true;
                }

            });
        }

        public View getView() {
            return view;
        }

        public long getHandle() {
            return handle;
        }
    }

    /**
     * Applies a new rect to a child of a FrameLayout. For example, rect (10,20,110,220) gives a
     * 100x200 view at margins left 10, top 20. An empty rect gives a 0x0 size here, unlike the
     * WRAP_CONTENT used at creation.
     */
    class UpdatePositionTask extends ThreadUtils.UiTask {
        protected View view;
        protected Rect rect;

        public UpdatePositionTask(View view, Rect rect) {
            super();
            this.view = view;
            this.rect = rect;

            this.setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public void execute(ThreadUtils.UiTask task) {
                    UpdatePositionTask uiTask = (UpdatePositionTask) task;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            uiTask.getRect().width(),
                            uiTask.getRect().height());

                    int mleft = uiTask.getRect().left;
                    int mtop = uiTask.getRect().top;
                    params.setMargins(mleft, mtop, 0, 0);
                    params.gravity = Gravity.TOP | Gravity.LEFT;

                    Log.d(LOG_TAG, "UpdatePositionTask"
                            + " VIEW RECT<" + uiTask.getRect().left + "," + uiTask.getRect().top + ","
                            + uiTask.getRect().right + "," + uiTask.getRect().bottom + ">");

                    // The view is hidden during the layout change, then shown and raised above its
                    // siblings. This is also the step that makes a new secondary window, which was
                    // created invisible, appear.
                    uiTask.getView().setVisibility(View.INVISIBLE);

                    FrameLayout layout = (FrameLayout)uiTask.getView().getParent();
                    layout.updateViewLayout(uiTask.getView(), params);

                    uiTask.getView().setVisibility(View.VISIBLE);
                    uiTask.getView().bringToFront();
                }

                @Override
                public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    return true;
                }

            });
        }

        public Rect getRect() {
            return rect;
        }

        public View getView() {
            return view;
        }
    }

    // Extended API


    public String createExtendedAPI(String objectID, String extendedAPIAdapterName, long contextExtendedAPI) throws IOException
    {

        // Creates an extended API object through the manager, gives it the application and
        // initializes it. The returned text is "0" on success and a failure message naming the
        // object and adapter otherwise. Creation errors are logged and returned, not thrown.
        TalrifenExtendedAPI extendedAPIObject = null;
        TalrifenExtendedAPIManager em = TalrifenExtendedAPIManager.getInstance();

        String initString = "";
        String errorMessage = "";


        try
        {
            extendedAPIObject = em.newExtendedAPIObject(objectID, extendedAPIAdapterName, em, contextExtendedAPI);
            extendedAPIObject.setApplication(application);

            extendedAPIObject.init();

            errorMessage = "0";
        }
        catch (TalrifenExtendedAPIException e)
        {
            errorMessage = "Failed to create a ExAPI [" + objectID + "@" + extendedAPIAdapterName + "]";
            com.talrifen.util.Log.e(LOG_TAG, "Failed to create a ExAPI [" + objectID + "@" + extendedAPIAdapterName + "]" + e);
        }

        return errorMessage;
    }


    public TalrifenExAPIVariantArray execExtendedAPI(String objectID, TalrifenExAPIVariantArray variantArray) throws TalrifenExtendedAPIException
    {

        TalrifenExtendedAPIManager em = TalrifenExtendedAPIManager.getInstance();
        // Returns null when no object is registered under objectID. Otherwise it returns the
        // object's result for the given arguments.
        TalrifenExtendedAPI extendedAPIObject = em.getExtendedAPIObject(objectID);
        TalrifenPermissionManager pm = TalrifenPermissionManager.getInstance();

        TalrifenExAPIVariantArray returnValue = null;

        if (extendedAPIObject != null)
        {
            returnValue = extendedAPIObject.execute(variantArray);
        }

        return returnValue;
    }

    public void destroyExtendedAPI(String objectID) throws JSONException, IOException
    {

        TalrifenExtendedAPIManager em = TalrifenExtendedAPIManager.getInstance();
        TalrifenExtendedAPI extendedAPIObject = em.getExtendedAPIObject(objectID);

        if (extendedAPIObject != null)
        {
            // The object is released before its manager entry is removed. An unknown id only logs
            // a warning.
            extendedAPIObject.release();
            em.removeExtendedAPIObject(objectID);
        }
        else
        {
            com.talrifen.util.Log.w(LOG_TAG, "Not found PO[" + objectID + "@]");
        }

        com.talrifen.util.Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");

    }

    /**
     * Returns the current width and height. Both are 0 before the first layout pass.
     */
    public int[] getLayoutInfo() {
        return  new int [] {getWidth(), getHeight()};
    }

    /**
     * Screen popup messages.
     *
     * @param msg
     */
    public void showMessage(final String msg) {
        // Makes a long toast on the UI thread, so any thread can call it.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage_(msg);
            }
        });
    }

    private void showMessage_(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds either a SplashView or an OldSplashView, and is null when no splash is shown. The
     * SplashHandler casts below rely on showSplash only assigning those two types.
     */
    private View splashView = null;
    /**
     * Implemented by both splash views. splashMessage updates the loading text, and splashEnd
     * takes down the loading indicator before the splash itself is removed.
     */
    public interface SplashHandler {
        public void splashMessage(String msg);
        public void splashEnd();
    }

    // loading message
    public void setLoadingMessage(final String msg) {
        // Posted to the UI thread. A message that arrives after the splash is closed is dropped by
        // the null check.
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingMessage_(msg);
            }
        });
    }

    private void showLoadingMessage_(String msg) {
        if (splashView != null) {
            ((SplashHandler) splashView).splashMessage(msg);
        }
    }

    /**
     * Display a loading message on the splash view.
     * @param msg : Display Message
     */
    public void showLoadingDialog(final String msg) {
        // Does the same work as setLoadingMessage: both pass the text to the current splash's
        // splashMessage.
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog_(msg);
            }
        });
    }

    private void showLoadingDialog_(String msg) {
        if (splashView != null) {
            ((SplashHandler) splashView).splashMessage(msg);
        }
    }

    // closes the splash view after a short delay
    public void dismissLoadingDialog() {
        // Closing is posted with a delay argument of 800, so the splash stays briefly after
        // loading finishes.
        ThreadUtils.postToUiThread(new Runnable(){
            @Override
            public void run(){
                dismissLoadingDialog_();
            }
        },800);

    }

    private void dismissLoadingDialog_(){
        closeSplash();
    }

    /**
     * 일반 alert
     * @param title
     * @param msg
     */
    private void alert(String title, String msg) {
        // Does nothing when there is no AlertManager instance.
        if (AlertManager.getInstance() != null) {
            AlertManager.getInstance().alert(getContext(), title, msg);
        }
    }

    /**
     * 확인 alert
     * @param title
     * @param msg
     * @param icon
     */
    private boolean confirm(String title, String msg, String icon) {
        if (AlertManager.getInstance() != null) {
            return AlertManager.getInstance().confirm(getContext(), title, msg, icon);
        }

        // With no AlertManager instance, the confirmation counts as declined.
        return false;
    }

    /**
     * A timer is accepted when both the id and the delay differ from -1, or when the id is one of
     * the listed negative values, whatever the delay. For example, id 5 with delay 100 is
     * accepted, id 5 with delay -1 is ignored, and id -10003 with delay -1 is accepted.
     */
    public synchronized void insertNewTimer(long hwnd, int timer_id, long timer_delay) {
        if(((timer_id != -1) && (timer_delay != -1))
                || timer_id == -10002
                || timer_id == -10003
                || timer_id == -10004
                || timer_id == -10005
                || timer_id == -10006
                || timer_id == -10008) {
            TimerKey tk = new TimerKey(Integer.toString(timer_id), hwnd);

            // A duplicate key normally stops here. For id -10008 it continues: a new timer
            // replaces the map entry and is started again.
            if (timerList.containsKey(tk)) {
                Log.d(LOG_TAG, "timerList에 이미 존재함.");
                if (!(timer_id == -10008
                ))
                    return;
            }

            // The timer is stored before it is started, so deleteTimer can find it right away. A
            // start failure is only printed, and the entry stays in the map.
            MakeTimer timer = new MakeTimer(tk, timer_delay, hwnd);
            timerList.put(tk, timer);
            TimerManager tm = TimerManager.getInstance();

            try {
                tm.execute(timer);
            } catch (TimerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns immediately when no timers exist. A missing key only logs.
     */
    public synchronized void deleteTimer(long hwnd, int timer_id) {
        if (timerList.isEmpty())
            return;

        // Because the first test already passes every id except -1, only -1 is rejected. The
        // listed values pass through that first test anyway.
        if (timer_id != -1
                || timer_id == -10002
                || timer_id == -10003
                || timer_id == -10004
                || timer_id == -10005
                || timer_id == -10006
                || timer_id == -10008) {
            TimerKey tk = new TimerKey(Integer.toString(timer_id), hwnd);

            if (timerList.get(tk) != null) {
                MakeTimer timer = (MakeTimer) timerList.get(tk);
                // The timer is marked not ready and removed from the map, then given back to
                // TimerManager.execute, so that it can act on the cleared flag.
                timer.SetReady(false);
                timerList.remove(tk);
                TimerManager tm = TimerManager.getInstance();

                try {
                    tm.execute(timer);
                } catch (TimerException e) {
                    e.printStackTrace();
                }
            } else
                Log.d(LOG_TAG, "timer not found. (h:" + hwnd + ", id:" + tk.getTimer_id() + ")");
        }
    }

    /**
     *
     * @param bUserScalable : Specifies whether zoom of the screen is allowed
     * @param dInitScale : Zoom when application execution
     * @param dMinScale : Minimum allowable zoom
     * @param dMaxScale : Maximum allowable zoom
     */
    public void setViewPort(boolean bUserScalable, double dInitScale, double dMinScale, double dMaxScale) {
        // The values are stored only when a scroll singleton exists; otherwise the call does
        // nothing.
        TalrifenApplicationScroll appScroll = TalrifenApplicationScroll.getInstance();

        if (appScroll != null) {
            appScroll.setmUserScalable(bUserScalable);
            appScroll.setmInitScale(dInitScale);
            appScroll.setmMaxScale(dMaxScale);
            appScroll.setmMinScale(dMinScale);
        }
    }

    /**
     * Set the zoom ratio when scrolling.
     *
     * @param fScale : Zoom ratio of current screen
     * @param fOffsetX : Scroll location
     * @param fOffSetY : Scroll location
     */
    public void setScrollOffset(double fScale, double fOffsetX, double fOffSetY) {
        // Stores the current zoom and offsets on the scroll singleton, if it exists.
        TalrifenApplicationScroll appScroll = TalrifenApplicationScroll.getInstance();
        if (appScroll != null) {
            appScroll.setmCurZoom(fScale);
            appScroll.setmRealOffsetX(fOffsetX);
            appScroll.setmRealOffsetY(fOffSetY);
        }

    }

    /**
     * Only logs the URL, then reports true.
     */
    public boolean webBrowserURL(final String requestUrl) {
        Log.i(LOG_TAG, " webBrowserURL url : " + requestUrl);
        return true;
    }

    /**
     * Notification
     */

    boolean XPushNativeOnConnect = false;
    boolean XPushActivityOnConnect = false;

    /**
     * Creates the XPushHandler singleton if it does not exist yet. The Set*ToXPushNative methods
     * below call getInstance without a null check, so this method has to run first.
     */
    public void SetHandlerToXPushNative(long h) {
        XPushHandler handler = XPushHandler.getInstance();
        if (handler == null)
            handler = XPushHandler.createInstance();

        handler.setXpushHandler(h);
    }

    /**
     * Removes the first record whose handle matches h. Breaking out right after the removal keeps
     * the index loop from reading past the list's new end.
     */
    public void SetDeleteHandlerToXPushNative(long h) {
        XPushHandler handler = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> handlerList = handler.getHandlerList();

        int size = handlerList.size();

        for (int i = 0; i < size; i++) {
            XPushTopicInfo xPushNativeObject = handlerList.get(i);
            long rhandle = xPushNativeObject.getXpushHandler();

            if (rhandle == h) {
                handlerList.remove(i);
                break;
            }
        }
    }

    public void SetConnectToXPushNative(long h, String userId, String sessionId, String projectId) {
        // The connected flag is set even when no record matches h. The session details go only to
        // the first match.
        XPushNativeOnConnect = true;

        XPushHandler handler = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> handlerList = handler.getHandlerList();

        int size = handlerList.size();

        for (int i = 0; i < size; i++) {
            XPushTopicInfo xPushNativeObject = handlerList.get(i);
            long rhandle = xPushNativeObject.getXpushHandler();

            if (rhandle == h) {
                xPushNativeObject.setUserId(userId);
                xPushNativeObject.setSessionId(sessionId);
                xPushNativeObject.setProjectId(projectId);
                break;
            }
        }
    }

    /**
     * Clears the connected flag, then removes every topic from the first record matching h.
     */
    public void SetDisconnectToXPushNative(long h) {
        XPushNativeOnConnect = false;

        XPushHandler handler = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> handlerList = handler.getHandlerList();

        int size = handlerList.size();

        for (int i = 0; i < size; i++) {
            XPushTopicInfo xPushNativeObject = handlerList.get(i);
            long rhandle = xPushNativeObject.getXpushHandler();

            if (rhandle == h) {
                xPushNativeObject.delAllTopicList();
                break;
            }
        }
    }

    /**
     * Adds the topic to the first record with a matching handle. No matching record means no
     * change.
     */
    public void SetAddfToXPushNative(long h, String sMessageType, String sTopic) {
        XPushHandler handler = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> handlerList = handler.getHandlerList();

        int size = handlerList.size();

        for (int i = 0; i < size; i++) {
            XPushTopicInfo xPushNativeObject = handlerList.get(i);
            long rhandle = xPushNativeObject.getXpushHandler();

            if (rhandle == h) {
                xPushNativeObject.addTopicList(sMessageType, sTopic);
                break;
            }
        }
    }

    /**
     * Removes the topic from the first record with a matching handle.
     */
    public void SetDelfTpXPushNative(long h, String sMessageType, String sTopic) {
        XPushHandler handler = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> handlerList = handler.getHandlerList();

        int size = handlerList.size();

        for (int i = 0; i < size; i++) {
            XPushTopicInfo xPushNativeObject = handlerList.get(i);
            long rhandle = xPushNativeObject.getXpushHandler();

            if (rhandle == h) {
                xPushNativeObject.delTopicList(sMessageType, sTopic);
                break;
            }
        }
    }

    /**
     * Needs application for the style lookup. An existing splash is closed first, so at most one
     * splash is referenced at a time.
     */
    public void showSplash() {
        TalrifenResourceManager manager = application.getResourceManager();

        if(splashView != null) {
            closeSplash();
        }

        // Style 100 selects OldSplashView. Style 0 and every other value select SplashView.
        switch(manager.getConfig().getApplicationConfig().getStyle()) {
            case 0:
                splashView = new SplashView(getContext());
                break;
            case 100:
                splashView = new OldSplashView(getContext());
                break;
            default:
                splashView = new SplashView(getContext());
                break;
        }

        this.addView(splashView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when there is no splash. Otherwise it ends the splash's indicator, fades the
     * splash out if the fade animation loads, and clears the field.
     */
    public void closeSplash() {
        if (splashView == null){
            return;
        }

        ((SplashHandler)splashView).splashEnd();

        // The view is captured in a local because splashView is set to null before the animation
        // listener runs.
        final View removedView = splashView;
        Animation anim = null;

        try {
            anim = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "resource not found.", e);
        }

        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is removed from this layout as soon as the fade starts.
                    removeView(removedView);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            splashView.startAnimation(anim);
        } else {
            // If the fade animation could not be loaded, the splash is removed without animation.
            this.removeView(splashView);
        }

        // The field is cleared at once, so showSplash and the loading-message methods see no
        // splash even while the fade is still running.
        splashView = null;
    }

    /**
     * A full-screen splash with a background image, which may be a frame animation, and a progress
     * bar with an optional message on top. splashEnd removes only the progress part; the image
     * stays until closeSplash removes the whole view.
     */
    protected class SplashView
            extends FrameLayout
            implements TalrifenLayout.SplashHandler
    {
        private int portraitImageId;
        private int landscapeImageId;

        private String message;
        private ImageView backgroundView;
        private StatusView statusView;

        /**
         * A vertical strip with a spacer above a centered column holding the progress bar and,
         * unless quiet mode is on, a message line.
         */
        protected class StatusView extends LinearLayout {
            protected TextView messageView;
            protected ProgressBar progressView; // wheel style progress view

            public StatusView(Context context) {
                super(context);
            }

            public StatusView(Context context, @Nullable AttributeSet attrs) {
                super(context, attrs);
            }

            /**
             * Reads the quiet flag through the outer application, so loadApplication must have set
             * it before the splash is built.
             */
            protected void setup(String message) {
                TalrifenResourceManager manager = TalrifenLayout.this.application.getResourceManager();
                boolean quiet = manager.getConfig().getApplicationConfig().isQuiet();

                this.setOrientation(LinearLayout.VERTICAL);

                LinearLayout vframe = new LinearLayout(this.getContext());
                vframe.setOrientation(LinearLayout.VERTICAL);
                vframe.setBackgroundColor(Color.TRANSPARENT);

                // progressbar
                progressView = new ProgressBar(this.getContext());
                progressView.setIndeterminate(true);

                // Runs only on API levels above Lollipop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    progressView.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
                }
                progressView.setBackgroundColor(Color.TRANSPARENT);
                vframe.addView(progressView, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // message view
                if (!quiet) {
                    // In quiet mode this view is never created, so messageView stays null and
                    // splashMessage does not try to show text.
                    messageView = new TextView(this.getContext());
                    messageView.setText(message);
                    messageView.setTextColor(Color.LTGRAY);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    messageView.setBackgroundColor(Color.TRANSPARENT);
                    vframe.addView(messageView, new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }

                // The equal weights of 1 on the two empty spacers keep the 0.8-weight column
                // centered horizontally.
                LinearLayout hframe = new LinearLayout(this.getContext());
                hframe.setOrientation(LinearLayout.HORIZONTAL);
                hframe.setBackgroundColor(Color.TRANSPARENT);

                hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
                hframe.addView(vframe, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
                hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

                // The 0.3-weight spacer above the 1-weight row pushes the indicator down from the
                // top.
                this.addView(new View(this.getContext()), new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.3f));

                this.addView(hframe, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            }
        }

        public SplashView(Context context) {
            super(context);
            setup();
        }

        public SplashView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        /**
         * Picks the portrait or landscape image from the current orientation. An id of 0 or less
         * leaves the image unset.
         */
        protected void splash_setup_internal() {
            // splash image
            // xml 지원
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(portraitImageId > 0) {
                    // The resource's value is read as text. If it contains ".xml" after its first
                    // character, the resource is set as the background, where a frame animation
                    // can run; otherwise it is set as the image.
                    if (getContext().getResources().getString(portraitImageId).lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                    else {
                        backgroundView.setImageResource(portraitImageId);
                    }
                }
            } else {
                if (landscapeImageId > 0) {
                    if (getContext().getResources().getString(landscapeImageId).lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                    else {
                        backgroundView.setImageResource(landscapeImageId);
                    }
                }
            }

            backgroundView.setAdjustViewBounds(false);

            TalrifenConfig.SplashConfig splashConfig = Talrifen.getInstance().getConfig().getSplashConfig();
            String scaleType = splashConfig.getScaleType();
            String bgColor   = splashConfig.getBackgroundColor();

            // A null or unknown scale type falls back to FIT_XY, the same as "stretch".
            if (scaleType != null ) {
                switch (scaleType) {
                    case "stretch":
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case "contain":
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case "auto":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    case "cover":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                }
            }
            else {
                backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            if (bgColor != null) {
                // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                setBackgroundColor(Color.parseColor(bgColor));
            }

            // The animation is started in a posted runnable rather than at once, so it begins only
            // after the view processes its message queue. A null background leaves nothing to
            // start.
            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }
            });
        }

        /**
         * backgroundView must exist before splash_setup_internal, which writes to it. The image is
         * added before the status view so the status view draws on top.
         */
        protected void setup() {

            message = new String("");

            ResourceUtils ru = ResourceUtils.getInstance();
            // A value of 0 or less here means no image for that orientation.
            portraitImageId = ru.getResourceID(5, "drawable"); // Portrait
            landscapeImageId = ru.getResourceID(6, "drawable"); // Landscape


            backgroundView = new ImageView(this.getContext());
            splash_setup_internal();
            this.addView(backgroundView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            statusView = new StatusView(this.getContext());
            statusView.setup(message);
            addView(statusView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * The running animation's stop is posted before splash_setup_internal posts the start for
         * the new orientation's image, so the two run in that order.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if (frameAnimation != null) {
                        frameAnimation.stop();
                    }
                }
            });

            splash_setup_internal();
        }

        /**
         * A null or empty message is replaced by a string resource, and the text is stored even if
         * there is nothing to show it in.
         */
        @Override
        public void splashMessage(String msg) {
            if ((msg != null) && (msg.length() > 0)) {
                message = msg;
            } else {
                int resourceID = Talrifen.getInstance().getResourceID(3, "string");
                message = getContext().getString(resourceID);
            }

            // In quiet mode messageView is null, so only the stored message changes.
            if (statusView == null) return;

            if (statusView.messageView != null) {
                statusView.messageView.setText(message);
                statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        @Override
        public void splashEnd() {
            // Only the progress part is removed. The background image stays until closeSplash
            // removes the whole splash.
            if (statusView != null) {
                removeView(statusView);
            }
        }
    }

    /**
     * An older splash style with the same background image handling as SplashView. Instead of an
     * embedded progress bar, it shows the loading message in a ProgressDialog created on the first
     * splashMessage call.
     */
    protected class OldSplashView
            extends FrameLayout
            implements TalrifenLayout.SplashHandler
    {
        private int portraitImageId;
        private int landscapeImageId;

        private ImageView backgroundView;

        /**
         * Stays null until the first splashMessage call, and for good in quiet mode.
         */
        private ProgressDialog progressDialog; // wheel style progress dialog

        public OldSplashView(Context context) {
            super(context);
            setup();
        }

        public OldSplashView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        /**
         * Same orientation, XML background, scale type and background color rules as
         * SplashView.splash_setup_internal.
         */
        protected void splash_setup_internal() {
            // splash image
            // xml 지원
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(portraitImageId > 0) {
                    if (getContext().getResources().getString(portraitImageId).lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                    else {
                        backgroundView.setImageResource(portraitImageId);
                    }
                }
            } else {
                if (landscapeImageId > 0) {
                    if (getContext().getResources().getString(landscapeImageId).lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                    else {
                        backgroundView.setImageResource(landscapeImageId);
                    }
                }
            }

            backgroundView.setAdjustViewBounds(false);

            TalrifenConfig.SplashConfig splashConfig = Talrifen.getInstance().getConfig().getSplashConfig();
            String scaleType = splashConfig.getScaleType();
            String bgColor   = splashConfig.getBackgroundColor();

            if (scaleType != null ) {
                switch (scaleType) {
                    case "stretch":
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case "contain":
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case "auto":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    case "cover":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                }
            }
            else {
                backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            if (bgColor != null) {
                setBackgroundColor(Color.parseColor(bgColor));
            }

            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }
            });
        }

        /**
         * Unlike SplashView, no progress UI is built here; that waits for splashMessage.
         */
        protected void setup() {

            final ResourceUtils ru = ResourceUtils.getInstance();

            portraitImageId = ru.getResourceID(5, "drawable"); // Portrait
            landscapeImageId = ru.getResourceID(6, "drawable"); // Landscape

            backgroundView = new ImageView(this.getContext());
            splash_setup_internal();
            this.addView(backgroundView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Once the dialog exists, later calls only change its text. In quiet mode no dialog is
         * ever created.
         */
        @Override
        public void splashMessage(String msg) {
            if (progressDialog != null)
            {
                progressDialog.setMessage(msg);
                return;
            }

            TalrifenResourceManager manager = application.getResourceManager();
            boolean quiet = manager.getConfig().getApplicationConfig().isQuiet();
            if (!quiet) {
                progressDialog = new ProgressDialog(this.getContext());
                if ((msg != null) && (msg.length() > 0)) {
                    progressDialog.setMessage(msg);
                } else {
                    int resourceID = Talrifen.getInstance().getResourceID(3, "string");
                    progressDialog.setMessage(this.getContext().getString(resourceID));
                }
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                int position = manager.getConfig().getApplicationConfig().getDialogPosition();

                // With center gravity, y moves the dialog from the screen's center. For a
                // 1920-pixel-high display, position 0 gives y -640 (up a third), position 2 gives
                // y 480 (down a quarter), and any other value keeps it centered.
                switch (position)
                {
                    case 0:
                        progressDialog.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
                        params.y = -((getResources().getDisplayMetrics().heightPixels)/3);
                        break;
                    case 2:
                        progressDialog.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                        WindowManager.LayoutParams params2 = progressDialog.getWindow().getAttributes();
                        params2.y = (getResources().getDisplayMetrics().heightPixels)/4;
                        break;
                    default:
                        progressDialog.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                        break;
                }

                // The dialog cannot be cancelled by the user, so it stays up until splashEnd
                // dismisses it.
                progressDialog.show();
            }
        }

        /**
         * Dismisses the dialog if one was shown. In quiet mode there is nothing to dismiss.
         */
        @Override
        public void splashEnd() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Implemented in native code. Each constructor calls it right after the superclass
     * constructor, before the edit-mode check.
     */
    private native void setupJNI();
}
