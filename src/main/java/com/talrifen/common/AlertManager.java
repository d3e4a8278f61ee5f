/*
 * Shows alert and OK/Cancel confirm dialogs for callers on any thread, through a process-wide
 * singleton. Each call wraps its inputs in a fresh handler that owns a ConditionVariable. From a
 * background thread, the dialog is built on the UI thread and the caller blocks until the
 * handler's click or cancel callback opens the variable. On the UI thread, the dialog is only
 * shown and the method returns at once, so confirm then gives the handler's initial false. After
 * every answer, accessibility focus is sent back to the focused window.
 */
package com.talrifen.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenViewAccessHelper;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

public class AlertManager {

    /**
     * One-shot state for a single alert; a new handler with a closed lock is made per call, so an
     * opened lock never releases a later caller.
     */
    protected final class AlertHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        private Context context;

        private String title;

        private String message;

        private ConditionVariable lock;

        AlertHandler(Context context, String title, String message) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.lock = new ConditionVariable();
        }

        public Context getContext() {
            return context;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public ConditionVariable getLock() {
            return lock;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.i(LOG_TAG, "<alert> onClick");
            // Opening the lock wakes the thread blocked in alert; the lock stays open, so any
            // later block on it returns at once.
            lock.open();
            restoreAccessibilityFocus();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(LOG_TAG, "<alert> onCancel");
            lock.open();
            restoreAccessibilityFocus();
        }

    }

    /**
     * Same as AlertHandler but also records the answer. Only the positive button gives true;
     * cancel and the negative button give false.
     */
    protected final class ConfirmHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        private Context context;

        private String title;

        private String message;

        private String icon;

        private ConditionVariable lock;

        /**
         * Starts false, which is what confirm returns when no answer has arrived yet.
         */
        protected boolean result;

        public ConfirmHandler(Context context, String title, String message, String icon) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.lock = new ConditionVariable();
            this.result = false;
        }

        public Context getContext() {
            return context;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getIcon() {
            return icon;
        }

        public ConditionVariable getLock() {
            return lock;
        }

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.i(LOG_TAG, "<confirm> onClick which = " + which);
            // Only BUTTON_POSITIVE counts as yes; the negative button's which value gives false.
            this.setResult(which == DialogInterface.BUTTON_POSITIVE);
            lock.open();
            restoreAccessibilityFocus();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(LOG_TAG, "<confirm> onCancel");
            this.setResult(false);
            lock.open();
            restoreAccessibilityFocus();
        }

    }

    private static final String LOG_TAG = "AlertManager";

    /**
     * Null until createInstance runs; each createInstance call replaces the previous instance.
     */
    private static AlertManager INSTANCE = null;

    private AlertManager() {
    }

    /**
     * Synchronized together with getInstance, so a reader sees the reference written by the last
     * completed createInstance.
     */
    public synchronized static AlertManager createInstance() {
        INSTANCE = new AlertManager();
        return INSTANCE;
    }

    public synchronized static AlertManager getInstance() {
        return INSTANCE;
    }

    private void alert_(final AlertHandler handler) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(handler.getContext());
        // Null or empty titles leave the builder's title unset.
        if (handler.getTitle() != null && handler.getTitle().length() > 0) {
            ab.setTitle(handler.getTitle());
        }

        ab.setMessage(handler.getMessage());
        // The handler serves as both the OK listener and the cancel listener, so either path opens
        // its lock.
        ab.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
        ab.setOnCancelListener(handler);

        final AlertDialog alertDialog = ab.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Once the dialog is shown, a hover-enter accessibility event is sent from its
                // message view, if it has one.
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if (tv != null) {
                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }
        });
        alertDialog.show();

    }

    public void alert(final Context context, final String title, final String message) {
        final AlertHandler handler = new AlertHandler(context, title, message);
        // Either way the dialog itself is built on the UI thread; only the other branch waits.
        if (ThreadUtils.isUiThread()) {
            alert_(handler);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    alert_(handler);
                }

            });
            // Blocks the calling thread until the handler opens the lock; this branch is reached
            // only off the UI thread, which stays free to deliver the click.
            handler.getLock().block();
        }
    }

    private void confirm_(final ConfirmHandler handler) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(handler.getContext());

        String icon = handler.getIcon();
        // The icon must be non-null, since equals is called on it. Known names map to fixed
        // numeric resource ids; any other name clears the icon.
        if (icon.equals("error"))
            ab.setIcon(17301533);
        else if (icon.equals("question"))
            ab.setIcon(17301568);
        else if (icon.equals("warning"))
            ab.setIcon(17301543);
        else if (icon.equals("information"))
            ab.setIcon(17301659);
        else
            ab.setIcon(null);

        if (handler.getTitle() != null && handler.getTitle().length() > 0) {
            ab.setTitle(handler.getTitle());
        }
        ab.setMessage(handler.getMessage());
        ab.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
        // OK and Cancel share the handler, which tells them apart by the which argument.
        ab.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), handler);
        ab.setOnCancelListener(handler);
        final AlertDialog alertDialog = ab.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if (tv != null) {
                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }
        });

        alertDialog.show();

    }

    public boolean confirm(final Context context, final String title, final String message, final String icon) {
        final ConfirmHandler handler = new ConfirmHandler(context, title, message, icon);
        // On the UI thread there is no wait: the dialog is shown and the result returned below is
        // still false.
        if (ThreadUtils.isUiThread()) {
            confirm_(handler);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    confirm_(handler);
                }

            });
            handler.getLock().block();
        }
        // Read after the block, so off the UI thread it holds the user's answer.
        return handler.isResult();
    }

    /**
     * Runs only when accessibility is active and on API 16 or later. Focus goes back to the
     * focused window, which is cast to TalrifenView.
     */
    private void restoreAccessibilityFocus() {
        if (SystemManager.getAccessibilityStatus() && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)) {
            TalrifenWindow view = TalrifenWindowManager.getInstance().getFocusedWindow();
            if (view != null) {
                TalrifenViewAccessHelper accessHelper = ((TalrifenView) view).getTalrifenViewAccessHelper();
                accessHelper.requestAccessibilityFocus();
            }
        }
    }
}
