/*
 * Checked exception in which every constructor except the no-argument one prints its own stack
 * trace to standard error when built, even if never thrown.
 */
package com.talrifen;

public class TalrifenExtendedAPIException extends Exception
{

	public TalrifenExtendedAPIException()
	{
		super();
	}

	public TalrifenExtendedAPIException(String detailMessage)
	{
		super(detailMessage);
		printStackTrace();
	}

	public TalrifenExtendedAPIException(Throwable throwable)
	{
		super(throwable);
		printStackTrace();
	}

	public TalrifenExtendedAPIException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		printStackTrace();
	}

}
