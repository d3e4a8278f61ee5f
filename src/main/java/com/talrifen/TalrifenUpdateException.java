/*
 * Exception for update failures. When it wraps another throwable, it also derives a short message,
 * stores it as the update manager's error message and logs it.
 */
package com.talrifen;

import com.talrifen.util.FileLog;

/**
 * 업데이트 중 에러발생시 에러메세지 출력해주는 Exception Class
 */
public class TalrifenUpdateException extends Exception
{
	private static final String			LOG_TAG			= "TalrifenUpdateException";

	private TalrifenUpdateManager		updateManager	= null;

	public TalrifenUpdateException(String message)
	{
		super(message);
	}

	public TalrifenUpdateException(Throwable throwable)
	{
		super(throwable);
		setMessage(throwable.toString());
	}

	public TalrifenUpdateException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	private void setMessage(String msg)
	{
		String msgs = msg.substring(0, msg.indexOf(":") + 1);
		// For java.io.IOException: timeout, the text up to the first colon, cut after its last
		// dot, gives IOException:, and the text two characters past the colon gives timeout,
		// making \nIOException:\ntimeout.
		msgs = "\n" + msgs.substring(msgs.lastIndexOf(".") + 1, msgs.length()) + "\n" + msg.substring(msg.indexOf(":") + 2, msg.length());
		updateManager = TalrifenUpdateManager.getInstance();
		updateManager.setErrorMsg(msgs);
		FileLog.d(LOG_TAG, msgs);
	}

}
