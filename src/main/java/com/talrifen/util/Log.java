/*
 * Routes log calls to either the Android system log or a FileLog instance, and chooses the tag
 * itself from the calling class, ignoring the tag the caller passes in. Each public method follows
 * the same steps: it records its level with setLog, captures a stack trace to find the caller,
 * trims that to a short tag, and then asks enablelog whether to write. Debug, warning and error
 * calls go to FileLog when FileLog.getInstance() returns non-null, and to android.util.Log
 * otherwise. Verbose, info and the framed line* calls always go to android.util.Log. A hex
 * formatter for byte arrays and a stack-dump helper are also provided.
 */
package com.talrifen.util;

/**
 * Log
 * <pre>
 * - PackageName	: com.talrifen.util
 * - FileName  	: Log.java
 * - Comment    	 : Log 처리
 * </pre>
 */
public class Log 
{
	/**
	 * Android-style priority numbers, from 2 (verbose) to 7 (assert); each logging method passes
	 * one of these to setLog.
	 */
	public static final int VERBOSE = 2;
	public static final int DBG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	/**
	 * Holds the level of the most recent logging call; every logging method overwrites it through
	 * setLog before enablelog reads it.
	 */
	public static int DBG_LEVEL = VERBOSE;
	public static final boolean bDebug = false;
	
	/**
	 * Threshold that enablelog compares DBG_LEVEL against; at 7 it is at or above every level the
	 * logging methods set.
	 */
	public static final int DEBUG = 7;

	private static final boolean tag_enable = true;

	/**
	 * Scratch state shared by all logging methods; each call overwrites both fields, so they only
	 * describe the latest call.
	 */
	private static Throwable throwable;
	private static StackTraceElement[] stackTrace;

	/**
	 * The tag argument is replaced, so any value the caller passes is discarded; the tag comes
	 * from the caller's class name instead.
	 */
	public static void v(String tag, String msg) 
	{
		setLog(VERBOSE);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		// Index 0 is this logging method, where the Throwable was created, so index 1 is the frame
		// that called it.
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			// Keeps only the simple class name, e.g. "com.talrifen.view.TalrifenView" becomes
			// "TalrifenView"; with no dot, lastIndexOf gives -1 and substring(0) keeps the whole
			// name.
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		// The levels set by these methods (2 to 6) are all at or below DEBUG (7), so this check
		// passes.
		if(enablelog())
			android.util.Log.v(tag, msg);		
	}

	/**
	 * Logs only the throwable, with an empty message, so the stack trace is the content of the
	 * entry.
	 */
	public static void v(java.lang.Throwable tr) 
	{ 
		setLog( VERBOSE );
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			android.util.Log.v(tag, "", tr);
	}	
	
	public static void v(String tag, String msg, Throwable tr) 
	{
		setLog(VERBOSE);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			android.util.Log.v(tag, msg, tr);
	}	

	/**
	 * Debug output goes to FileLog when it has an instance; otherwise it falls back to the system
	 * log with the same tag and message.
	 */
	public static void d(String tag, String msg) 
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.d(tag, msg); else android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.d(tag, msg, tr); else android.util.Log.d(tag, msg, tr);
	}

	public static void d(java.lang.Throwable tr)
	{
		setLog(DBG);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.d(tag, tr); else android.util.Log.d(tag, "", tr);
	}

	public static void i(String tag, String msg)
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			android.util.Log.i(tag, msg);
	}

	public static void i(Throwable tr)
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			android.util.Log.i(tag, "", tr);
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) 
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.w(tag, msg); else android.util.Log.w(tag, msg);
	}

	public static void w(java.lang.Throwable tr) 
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.w(tag, tr); else android.util.Log.w(tag, "", tr);
	}

	public static void w(String tag, String msg, java.lang.Throwable tr) 
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.w(tag, msg, tr); else android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) 
	{
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.e(tag, msg); else android.util.Log.e(tag, msg);
	}

	/**
	 * FileLog receives the throwable without a message, while the system-log fallback passes an
	 * empty string as the message.
	 */
	public static void e(java.lang.Throwable tr) 
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.e(tag, tr); else android.util.Log.e(tag, "", tr);
	}

	public static void e(String tag, String msg, java.lang.Throwable tr) {
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
			if(FileLog.getInstance() != null) FileLog.e(tag, msg, tr); else android.util.Log.e(tag, msg, tr);
	}

	/**
	 * Writes the message between two separator lines, all straight to the system log even when
	 * FileLog exists; the three writes are separate calls, so other log lines can fall between
	 * them.
	 */
	public static void lineV(String tag, String msg)
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
		{
			android.util.Log.v(tag, "===================================");
			android.util.Log.v(tag, msg);
			android.util.Log.v(tag, "===================================");
		}
	}

	public static void lineD(String tag, String msg)
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
		{
			android.util.Log.d(tag, "===================================");
			android.util.Log.d(tag, msg);
			android.util.Log.d(tag, "===================================");
		}
	}

	public static void lineI(String tag, String msg)
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
		{
			android.util.Log.i(tag, "===================================");
			android.util.Log.i(tag, msg);
			android.util.Log.i(tag, "===================================");
		}
	}

	public static void lineW(String tag, String msg)
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		
		if( tag != null )
		{
			int dot = tag.lastIndexOf( "." );
			tag = tag.substring( dot + 1 );	
		}
		
		if(enablelog())
		{
			android.util.Log.w(tag, "===================================");
			android.util.Log.w(tag, msg);
			android.util.Log.w(tag, "===================================");
		}
	}

	/**
	 * Unlike the other methods, builds the tag from the caller's source file name rather than its
	 * class name.
	 */
	public static void lineE(String tag, String msg)
	{
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();
		// getFileName may be null when the trace has no file information, which is why the next
		// check guards the trimming.
		tag = stackTrace[1].getFileName();
		
		if(null != tag)
		{
			// Strips the extension, e.g. "TalrifenView.java" becomes "TalrifenView"; names without
			// ".java" are used as they are.
			if(tag.endsWith(".java"))
				tag = tag.substring(0, tag.lastIndexOf(".java"));
		}
		
		if(enablelog())
		{
			android.util.Log.e(tag, "===================================");
			android.util.Log.e(tag, msg);
			android.util.Log.e(tag, "===================================");
		}
	}
	
	/**
	 * Stores the level globally rather than passing it on, so enablelog depends on this being
	 * called first in each method.
	 */
	private static void setLog(int level)
	{
		DBG_LEVEL = level;
	}

	private static boolean enablelog()
	{
		if(DEBUG >= DBG_LEVEL) 
				return true;
		else return false;
	}	
	
	/**
	 * Formats each byte as two uppercase hex digits followed by a space; null or empty input
	 * returns null rather than an empty string.
	 */
	public static String byteArrayToHex(byte[] ba) 
	{
		if (ba == null || ba.length == 0) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			// Masking with 0xff makes negative bytes positive, and the leading "0" pads single
			// digits, e.g. 0x0A gives "0a" and 0xFF gives "0ff" before trimming.
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
			
			// Keeps the last two characters, so "0a" stays "0a" and "0ff" becomes "ff"; [0x0A,
			// 0xFF] therefore yields "0A FF " with a trailing space.
			sb.append(hexNumber.substring(hexNumber.length() - 2)).append(" ");
		}
		
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Dumps the current call stack at info level; because the call to Log.i comes from inside Log,
	 * the tag resolves to "Log", and the empty tag passed here is discarded.
	 */
	public static void _traceJAVACallStack()
	{ 
		Log.i("", "********** Java trace: **********", new Throwable( "Stack dump" ) ); 
	} 
}
