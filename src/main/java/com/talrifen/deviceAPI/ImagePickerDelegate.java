package com.talrifen.deviceAPI;

import android.content.Intent;

/**
 * Receives the activity result of the image picker started by the main activity.
 */
public interface ImagePickerDelegate {
    /**
     * Called with the result of the image picker activity.
     *
     * @param requestCode The request code the activity was started with.
     * @param resultCode  The return code from the activity.
     * @param data        The result data returned by the activity.
     */
    void onActivityResult(final int requestCode, int resultCode, final Intent data);
}
