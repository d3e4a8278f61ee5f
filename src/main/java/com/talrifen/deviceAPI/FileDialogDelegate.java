/*
 * Callback through which an activity result is forwarded to the launching dialog.
 */
package com.talrifen.deviceAPI;

import android.content.Intent;

public interface FileDialogDelegate {
	public abstract void onActivityResult(int requestCode, int resultCode, final Intent data);
}
