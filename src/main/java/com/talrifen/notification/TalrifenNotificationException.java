/*
 * Checked exception used by the handler callbacks and the manager to report failures; its
 * constructors only pass the message and cause to Exception.
 */
package com.talrifen.notification;

public class TalrifenNotificationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TalrifenNotificationException()
	{
		super();
	}

	public TalrifenNotificationException(String detailMessage)
	{
		super(detailMessage);
	}

	public TalrifenNotificationException(Throwable throwable)
	{
		super(throwable);
	}

	public TalrifenNotificationException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
