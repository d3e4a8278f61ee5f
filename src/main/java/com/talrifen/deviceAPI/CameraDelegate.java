/*
 * Callback that carries camera activity results back to the plugin.
 */
package com.talrifen.deviceAPI;

import android.content.Intent;

public interface CameraDelegate {
    void onActivityResult(int requestCode, int resultCode, final Intent data);
}
