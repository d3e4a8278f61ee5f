/*
 * Drives the soft keyboard for one custom view. It turns caller-supplied mode, type-bit and
 * action-name settings into EditorInfo fields and hands the IME one lazily created
 * CustomBaseInputConnection. Show and hide requests are not applied at once; they are posted as
 * delayed messages, and only the latest pending request reaches the handler that restarts input or
 * hides the window. setKeypadProperty must run before the IME calls createInputConnection, which
 * only reads the stored keypadProperty and mImeAction. Composition queries and text getters
 * delegate to the shared connection.
 */
package com.talrifen.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.view.TalrifenView;

import java.lang.ref.WeakReference;

public class KeypadManager {
    private static final String LOG_TAG = "KeypadManager";
    /**
     * Created on the first createInputConnection call and reused afterwards; methods that use it
     * without a null check assume that call has already happened.
     */
    private CustomBaseInputConnection customBaseInputConnection = null;
    /**
     * Input-type bits built by setKeypadProperty and copied into EditorInfo by
     * createInputConnection.
     */
    private int keypadProperty = InputType.TYPE_NULL;
    private Context _ctx = null;
    private TalrifenView linkedView;
    private int mImeAction = EditorInfo.IME_NULL;

    /**
     * Milliseconds each show or hide message waits, giving a later opposite request time to cancel
     * it.
     */
    private static int MESSAGE_DELAY = 100;

    public KeypadManager(Context ctx, TalrifenView view) {
        _ctx = ctx;
        linkedView = view;
        // The static reference tracks the most recently constructed manager; getInstance returns
        // null before any construction.
        INSTANCE = this;
    }

    private static KeypadManager INSTANCE;

    public static KeypadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Create input connection buffer for app keypad editing
     */
    public CustomBaseInputConnection createInputConnection(final EditorInfo outAttrs) {
        // The default IME id is read on each connection creation, so a keyboard switched in system
        // settings is seen on the next restart.
        String s = getKeypadName();
        if( s.equals("com.android.hsm.sip/.SIPSoftKeyboard") )
            outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        else
            outAttrs.inputType = getKeypadProperty();
        // Extract UI is disabled so the IME does not cover the view with a full-screen editor; the
        // stored action code is OR-ed on top.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.imeOptions |= mImeAction;

        //create the buffer
        if (customBaseInputConnection == null) customBaseInputConnection = new CustomBaseInputConnection(linkedView, false);
        return customBaseInputConnection;
    }

    /**
     * Show or Hide depending on the status of 'enableInput'
     * @param enableInput true: Show KeyPad / false: Hide Keypad
     */
    public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType)
    {
        // The flag doubles as showKeyboard, so enabling both activates input and shows the
        // keyboard, and disabling hides it.
        showSoftInputKeypad(enableInput, imeMode, inputType, "", enableInput);
    }

    /**
     * Static, so it is shared by every manager instance; it records the last requested state, not
     * whether the keyboard is actually visible.
     */
    private static boolean bToggle = false;

    public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType, String imeAction, boolean showKeyboard)
    {
        // Properties are stored immediately, before the delayed message fires, so the restartInput
        // in toggleKeypad makes the IME build its connection with the new values.
        setKeypadProperty(imeMode, inputType, imeAction);

        Message msg = new Message();
        if (enableInput) {
            bToggle = true;
            msg.what = KEYPAD_SHOW_MESSAGE;

            msg.arg1 = showKeyboard ? 1 : 0;

            // Cancelling the opposite pending message means only the last request inside the delay
            // window takes effect; hide then show within 100 ms leaves just the show.
            if(mHandler.hasMessages(KEYPAD_HIDE_MESSAGE)) {
                mHandler.removeMessages(KEYPAD_HIDE_MESSAGE);
            }
            mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
        } else {
            bToggle = false;
            // bcos there can be a message request already in the pipe, just empty the message
            msg.what = KEYPAD_HIDE_MESSAGE;

            // The handler ignores arg1 on hide messages.
            msg.arg1 = showKeyboard ? 1 : 0;

            if(mHandler.hasMessages(KEYPAD_SHOW_MESSAGE)) {
                mHandler.removeMessages(KEYPAD_SHOW_MESSAGE);
            }
            mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
            // The connection is reset and input restarted right away, while the actual hiding
            // waits for the delayed message.
            resetSoftInputKeyboard();
        }
    }

    private static int KEYPAD_SHOW_MESSAGE = 0;
    private static int KEYPAD_HIDE_MESSAGE = 1;

    /**
     * Holds the manager weakly so a queued message does not keep a discarded manager alive;
     * messages arriving after it is collected are dropped.
     */
    private static class KeypadToggleHandler extends Handler
    {
        private final WeakReference<KeypadManager> mActivity;

        public KeypadToggleHandler(KeypadManager activity) {
            mActivity = new WeakReference<KeypadManager>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            KeypadManager activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if(msg.what == KEYPAD_SHOW_MESSAGE) {
                activity.toggleKeypad(true, msg.arg1 == 1);
            } else if(msg.what == KEYPAD_HIDE_MESSAGE) {
                activity.toggleKeypad(false, false);
            }
        }
    }

    private final KeypadToggleHandler mHandler = new KeypadToggleHandler(this);

    /**
     * Show or hide the keypad
     */
    private void toggleKeypad(boolean enableInput, boolean showKeyboard) {
        InputMethodManager manager = (InputMethodManager)_ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (enableInput) {
            // set the keyboard name every time
            if (customBaseInputConnection != null) customBaseInputConnection.setKeyboardName(getKeypadName());
            // Restarting input makes the IME rebuild its connection with the latest properties;
            // when showKeyboard is false input is still restarted but the keyboard is hidden.
            manager.restartInput(linkedView);
            if (showKeyboard) manager.showSoftInput(linkedView, 0);
            else manager.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
        } else {
            // Hiding closes the connection before dismissing the keyboard.
            if (customBaseInputConnection != null) customBaseInputConnection.close();
            manager.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
        }
    }

    private String getKeypadName() {
        // Secure setting holding the component name of the current default IME; callers compare
        // the result with equals, so they rely on it being non-null.
        String ret = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        Log.d(LOG_TAG, "Keyboard name: " + ret);
        return ret;
    }

    public void setKeypadName() {
        if (customBaseInputConnection != null) customBaseInputConnection.setKeyboardName(getKeypadName());
    }

    private void setKeypadProperty(int imeMode, int inputType, String imeAction) {
        // Modes 2, 3 and 10 give a password text type; any other mode gives plain text.
        switch (imeMode) {
            case 2:
            case 3:
                keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case 10:
                keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            default:
                keypadProperty = InputType.TYPE_CLASS_TEXT;
                break;
        }

        // Only mode 10 marks the clipboard context menu as a password field, although modes 2 and
        // 3 also produce a password type.
        if (imeMode == 10) {
            linkedView.getClipboardContextMenu().setPassword(true);
        } else {
            linkedView.getClipboardContextMenu().setPassword(false);
        }

        // Bit 2 replaces everything with the phone class, and bit 4 then ORs the visible-password
        // variation on top; imeMode 2 with inputType 6 ends as phone class, visible-password
        // variation and no-suggestions.
        if ((inputType & 2) == 2) {
            keypadProperty = InputType.TYPE_CLASS_PHONE;
        }

        if ((inputType & 4) == 4) {
            keypadProperty = keypadProperty | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }

        keypadProperty = keypadProperty | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        String currentKeypadName = getKeypadName();
        // For these two IME ids the whole result is overwritten with TYPE_NULL, discarding every
        // bit computed above.
        if( currentKeypadName.equals("com.jb.emoji.gokeyboard/com.jb.gokeyboard.GoKeyboard") ||
            currentKeypadName.equals("com.android.inputmethod.latin/.LatinIME") )
            keypadProperty = InputType.TYPE_NULL;

        // Unknown action names give IME_NULL, which adds no bits when OR-ed in
        // createInputConnection.
        mImeAction = imeActionFromTextImeAction(imeAction);
    }

    private int getKeypadProperty() {
        return keypadProperty;
    }

    /**
     * Finishes composing text then refreshes the keyboard buffer.
     */
    public void forceFinishIfComposing() {
        if (isComposing()) {
            endComposing();
            //refresh the buffer
            resetSoftInputKeyboard();
        }
    }

    /**
     * Resets CustomBaseInputConnection by calling "reset()" method.
     * Then, refreshes the keyboard buffer (call "restartInput" method).
     */
    public void resetSoftInputKeyboard() {
        // Resetting before restartInput means the IME sees an emptied buffer when it reconnects.
        if (customBaseInputConnection != null) customBaseInputConnection.reset();
        InputMethodManager manager = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.restartInput(linkedView);
    }

    /**
     * Refreshes the keyboard buffer.
     */
    public void clearEditable() {
        // Unlike resetSoftInputKeyboard, this leaves the connection state untouched and only
        // restarts input.
        InputMethodManager manager = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.restartInput(linkedView);
    }

    /**
     * Composing status
     */
    public boolean isComposing() {
        if (customBaseInputConnection != null) {
            // Only the SetComposingText status counts as composing; with no connection yet the
            // answer is false.
            if (customBaseInputConnection.getStatus() == CustomBaseInputConnection.Status.SetComposingText) return true;
            else return false;
        }
        return false;
    }

    /**
     * Finish Composing
     */
    public void endComposing() {
        customBaseInputConnection.finishComposingText();
    }

    /**
     * Whether the keypad appears to be shown
     */
    public boolean isVisible() {
        // The keyboard counts as open when root height minus visible frame height exceeds 20% of
        // root height; a 2000 px root with a 1400 px frame gives 600, above 400, so true.
        int heightDiff = linkedView.getRootView().getHeight();

        Rect r = new Rect();
        linkedView.getWindowVisibleDisplayFrame(r);

        heightDiff -= r.height();

        if(heightDiff > linkedView.getRootView().getHeight() * 0.2) {
            return true;
        }

        return false;
    }

    @SuppressLint("InlinedApi")
    private Integer imeActionFromTextImeAction(String keyboardTypeStr) {
        Integer ret = EditorInfo.IME_NULL;
        // Matching is case-sensitive; any other string leaves IME_NULL.
        switch (keyboardTypeStr) {
            case "none": ret = EditorInfo.IME_ACTION_NONE; break;
            case "go": ret = EditorInfo.IME_ACTION_GO; break;
            case "search": ret = EditorInfo.IME_ACTION_SEARCH; break;
            case "send": ret = EditorInfo.IME_ACTION_SEND; break;
            case "next": ret = EditorInfo.IME_ACTION_NEXT; break;
            case "done": ret = EditorInfo.IME_ACTION_DONE; break;
            case "previous": ret = EditorInfo.IME_ACTION_PREVIOUS; break;
        }

        return ret;
    }

    /**
     * These delegates assume createInputConnection has already created the connection.
     */
    public int[] getCompAttr() {
        return customBaseInputConnection.getCompAttr();
    }

    public String getCompStr() {
        return customBaseInputConnection.getCompStr();
    }

    public String getResultStr() {
        return customBaseInputConnection.getResultStr();
    }

    public int getCursorPos() {
        return customBaseInputConnection.getCursorPos();
    }

    public void completeCompositeChar() {
        customBaseInputConnection.completeCompositeChar();
    }

    /**
     * Reads and writes the static flag shared by all instances.
     */
    public boolean getToggle() { return bToggle; }

    public void setToggle(boolean _bToggle) { bToggle = _bToggle; }

}
