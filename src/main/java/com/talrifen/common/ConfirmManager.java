/*
 * Asks a yes/no question in a blocking dialog. Callers set the title, message and icon, then call
 * setshowDialog, which posts the dialog build to the UI thread and blocks until OK, Cancel or
 * cancellation opens a ConditionVariable. The answer is then read with isConfirmResult.
 */
package com.talrifen.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;

import com.talrifen.util.ResourceUtils;

public class ConfirmManager extends Activity {

	private static final String LOG_TAG = "ConfirmManager";
	/**
	 * Static, so every instance uses the context of the most recently constructed one.
	 */
	private static Context _ctx;

	private String pMessage = null;
	private String pTitle =null;
	private String pIcon =null;
	private ConditionVariable cv;
	private boolean confirmResult = false;

	public boolean isConfirmResult() {
		return confirmResult;
	}

	public void setConfirmResult(boolean confirmResult) {
		this.confirmResult = confirmResult;
	}

	public String getpMessage() {
		return pMessage;
	}

	public void setpMessage(String pMessage) {
		this.pMessage = pMessage;
	}

	public String getpTitle() {
		return pTitle;
	}

	public void setpTitle(String pTitle) {
		this.pTitle = pTitle;
	}

	public String getpIcon() {
		return pIcon;
	}

	public void setpIcon(String pIcon) {
		this.pIcon = pIcon;
	}

	public ConfirmManager(Context context) {
		_ctx = context;
	}

	public void setshowDialog() {
		// A fresh variable per call starts closed, so an earlier answer cannot release this wait.
		// Must run off the UI thread, since the callbacks that open it run there.
		cv = new ConditionVariable();

		callrunUiThread(getpTitle(), getpMessage(), getpIcon());

		cv.block();

	}

	private class Callrun extends Thread {

		private String _msg = "";
		private String _title = "";
		private String _icon = "";

		public Callrun(String _title, String _msg, String _icon) {
			this._title = _title;
			this._msg = _msg;
			this._icon = _icon;
		}

		@Override
		public void run() {

			final AlertDialog.Builder ab = new AlertDialog.Builder(_ctx);
			// The icon must be set before showing, as equals is called on it; unknown names clear
			// the icon.
			if (_icon.equals("error"))
				ab.setIcon(17301533);
			else if (_icon.equals("question"))
				ab.setIcon(17301568);
			else if (_icon.equals("warning"))
				ab.setIcon(17301543);
			else if (_icon.equals("information"))
				ab.setIcon(17301659);
			else
				ab.setIcon(null);
			ab.setTitle(_title);
			ab.setMessage(_msg);
			ab.setPositiveButton(
					ResourceUtils.getInstance().getStringFromResourceName("ok"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							setConfirmResult(true);
							cv.open();
						}
					});

			ab.setNegativeButton(
					ResourceUtils.getInstance().getStringFromResourceName("cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							setConfirmResult(false);
							cv.open();

						}
					});
			// Cancel opens the lock without setting the result, so confirmResult keeps whatever it
			// held before.
			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {

					cv.open();
				}
			});
			ab.show();

			super.run();

		}

	}

	public void callrunUiThread(String title, String msg, String icon) {

		runOnUiThread(new Callrun(title, msg, icon));

	}

}
