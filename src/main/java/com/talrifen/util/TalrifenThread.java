/*
 * Runs the native callThreadFunction with the stored handle on a new Java thread; the named
 * constructor also sets maximum priority.
 */
package com.talrifen.util;

public class TalrifenThread extends Thread
{
	protected long handle;
	
	public TalrifenThread(long _handle)
	{
		handle = _handle;
	}
	
	public TalrifenThread(long _handle, String name)
	{
		super();
		handle = _handle;
		setPriority(MAX_PRIORITY);
		setName(name);		 
	}	
	
	@Override
	public void run()
	{
		callThreadFunction(handle);
	}

	public static native void callThreadFunction(long state);
}
