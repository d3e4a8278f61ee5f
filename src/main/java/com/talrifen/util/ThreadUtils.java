package com.talrifen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Helpers for running work on the UI thread and on a looper-driven platform thread.
 */
public final class ThreadUtils
{
	private static final String LOG_TAG = "ThreadUtils";
	
	protected ThreadUtils()
	{}
	
	/**
	 * The exception raised by a ui task.
	 */
	public static class UiTaskException extends Exception
	{
		public UiTaskException()
		{}
		
		public UiTaskException(String detailMessage)
		{
			super(detailMessage);
		}
		
		public UiTaskException(Throwable throwable)
		{
			super(throwable);
		}
		
		public UiTaskException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * The interface Ui task delegate.
	 */
	public interface UiTaskDelegate
	{
		/**
		 * Called before the task execute. When the method returns true, the task is executed; otherwise
		 * the task is canceled.
		 * 
		 * @param task
		 *            the task
		 * @return the boolean indicating whether to proceed the task or not
		 * @throws UiTaskException
		 *             the ui task exception
		 */
		public boolean begin(UiTask task) throws UiTaskException;
		
		/**
		 * Called when the task should be run on ui thread.
		 * 
		 * @param task
		 *            the task to be executed
		 * @throws UiTaskException
		 *             the ui task exception
		 */
		public void execute(UiTask task) throws UiTaskException;
		
		/**
		 * Called when the task is finished regardless the task is executed or canceled in {@link #begin(UiTask)}
		 * method.
		 * 
		 * @param task
		 *            the task
		 * @return the boolean indicating whether to finish the task or not
		 * @throws UiTaskException
		 *             the ui task exception
		 */
		public boolean end(UiTask task) throws UiTaskException;
	}
	
	public static class UiTask implements Runnable
	{
		protected UiTaskDelegate delegate;
		
		public UiTaskDelegate getDelegate()
		{
			return delegate;
		}
		
		public void setDelegate(UiTaskDelegate delegate)
		{
			this.delegate = delegate;
		}
		
		/**
		 * end runs in finally, so it is called whether begin returns false, run is scheduled, or
		 * an exception occurs.
		 */
		public void execute() throws UiTaskException
		{
			try
			{
				boolean bProceed = delegate.begin(this);
				if (bProceed)
				{
					// Runs inline when already on the UI thread; otherwise execute only posts run
					// and returns.
					ThreadUtils.runOnUiThread(this);
				}
			}
			catch (Exception e)
			{
				throw new UiTaskException(e);
			}
			finally
			{
				delegate.end(this);
			}
		}
		
		@Override
		public void run()
		{
			// A task with no delegate does nothing.
			if (delegate != null)
			{
				try
				{
					delegate.execute(this);
				}
				catch (UiTaskException e)
				{
					e.printStackTrace();
					Log.e(LOG_TAG, "UiTask excute error", e);
				}
			}
		}
	}
	
	// The thread on which UI task will be executed.
	public static Thread uiThread;
	public static Handler uiHandler;
	
	// Initializes uiThread and uiHandler with the main looper's thread.
	static
	{
		// Defaults to the main looper; setUiThread may replace both fields, and they should stay
		// paired.
		uiThread = Looper.getMainLooper().getThread();
		uiHandler = new Handler(Looper.getMainLooper());
	}
	
	public static void setUiThread(Thread thread, Handler handler)
	{
		uiThread = thread;
		uiHandler = handler;
	}
	
	public static Thread getUiThread()
	{
		return uiThread;
	}
	
	public static boolean isUiThread()
	{
		// Compares thread ids, so uiThread must be non-null.
		return (Thread.currentThread().getId() == getUiThread().getId());
	}
	
	public static void postToUiThread(Runnable runnable)
	{
		uiHandler.post(runnable);
	}
	
	public static void postToUiThread(Runnable runnable, long delay)
	{
		uiHandler.postDelayed(runnable, delay);
	}
	
	public static void runOnUiThread(Runnable runnable)
	{
		if (isUiThread())
		{
			runnable.run();
		}
		else
		{
			postToUiThread(runnable);
		}
	}
	
	// The thread on which Platform API will be called.
	public static Thread platformThread = null;
	public static Handler platformHandler = null;
	
	/**
	 * Must run on the thread that will loop. It reuses an existing looper, or prepares one if
	 * there is none.
	 */
	public static void preparePlatformThread()
	{
		Looper looper = Looper.myLooper();
		if (looper == null)
		{
			Looper.prepare();
			looper = Looper.myLooper();
		}
		platformThread = Thread.currentThread();
		platformHandler = new Handler(looper);
	}
	
	public static Thread getPlatformThread()
	{
		return platformThread;
	}
	
	public static void loopPlatformThread()
	{
		Looper looper = platformHandler.getLooper();
		// Blocks the calling thread until the looper quits, so call it on the platform thread
		// after preparePlatformThread.
		Looper.loop();
	}
	
	public static void quitPlatformThread()
	{
		Looper looper = platformHandler.getLooper();
		// quitSafely finishes messages already due before stopping, and needs API 18.
		looper.quitSafely();
	}
	
	public static boolean isPlatformThread()
	{
		// Throws if preparePlatformThread has not run, because platformThread is still null.
		return (Thread.currentThread().getId() == getPlatformThread().getId());
	}
	
	public static void postToPlatformThread(Runnable runnable)
	{
		// Before preparation, posts are dropped silently. The delayed overload has no such check.
		if (platformThread != null)
		{
			platformHandler.post(runnable);
		}
	}
	
	public static void postToPlatformThread(Runnable runnable, long delay)
	{
		platformHandler.postDelayed(runnable, delay);
	}
	
	public static void runOnPlatformThread(Runnable runnable)
	{
		if (isPlatformThread())
		{
			runnable.run();
		}
		else
		{
			postToPlatformThread(runnable);
		}
	}
	
	public static void sleep(long miliseconds)
	{
		try
		{
			// An interrupt ends the sleep early, is printed, and clears the thread's interrupted
			// flag.
			Thread.sleep(miliseconds);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
