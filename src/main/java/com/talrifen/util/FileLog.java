/*
 * Mirrors each log call to Android's logcat and, when file logging is enabled in the app config,
 * also appends a formatted line to a per-day text file in a logs folder under the cache directory.
 * One process-wide instance is created lazily by createInstance or getInstance(Context), and the
 * static e, w and d helpers forward to it, doing nothing until it exists. Each instance call
 * records the timestamp, pid and tid on the caller's thread, then posts a LogWorker to a
 * DispatchQueue, a looper thread that does all file writes one at a time in posting order. The
 * writer and queue stay null when file logging is off, and each public logging method checks the
 * writer before posting.
 */
package com.talrifen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

public class FileLog
{
    private static final String LOG_TAG = "FileLog";
	private Context context = null;
	/**
	 * Opened once in append mode; after the constructor's start banner it is written only from the
	 * queue thread.
	 */
	private OutputStreamWriter streamWriter = null;
	/**
	 * SimpleDateFormat is not thread-safe, so callers on other threads format through formatDate,
	 * which locks on this object.
	 */
	private SimpleDateFormat dateFormat = null;
	private DispatchQueue logQueue = null;
	private File currentFile = null;
	
	/**
	 * Private so instances come only from the lazy factories; filename is a bare name placed
	 * inside the logs folder when a cache directory is available.
	 */
	private FileLog(Context context, String filename){		
		this.context = context;

		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		TalrifenConfig config = Talrifen.getInstance().getConfig();
		// Returning here leaves streamWriter and logQueue null, so no queue thread starts and
		// every later call logs to logcat only.
		if(config.getApplicationConfig().isFileLogging() == false)
			return;
		
		try {
			File cacheDir = getCachePath(this.context);
				
			File folder = null;

			// getExternalCacheDir can return null, in which case the file falls back to a path
			// relative to the process working directory.
			if(cacheDir != null){
				folder = new File(cacheDir.getAbsolutePath() + "/logs");
				folder.mkdirs();
			}
			
			if(folder != null){		
				currentFile = new File(folder, filename);		
			}
			else{
				currentFile = new File(filename);		
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// The queue constructor starts its thread right away, so the looper exists before the
			// first post.
			logQueue = new DispatchQueue("nx-filelog");
			if(currentFile.exists() == false){
				currentFile.createNewFile();
			}

			// Append mode lets several launches on the same day share one file; the banner with
			// the pid separates their runs.
			streamWriter = new OutputStreamWriter(new FileOutputStream(currentFile, true));
			streamWriter.write("-----start log <" + getPID() + "> " + dateFormat.format(System.currentTimeMillis()) + "-----\n");
			streamWriter.flush();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private static FileLog INSTANCE = null;
	
	/**
	 * Repeated calls return the first instance, so the file name keeps the date of the first call,
	 * in the form yyyy_MM_dd.txt, even if the process runs past midnight.
	 */
	public static synchronized FileLog createInstance(Context context){
		if(INSTANCE == null){			
			SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
			INSTANCE = new FileLog(context, df.format(System.currentTimeMillis()) + ".txt");
		}
		
		return INSTANCE;
	}
	
	/**
	 * Returns null until one of the factories has run, which the static helpers rely on to drop
	 * messages silently.
	 */
	public static synchronized FileLog getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Same lazy creation as createInstance, locked on the class so only one instance is built.
	 */
	public static FileLog getInstance(Context context){
		synchronized  (FileLog.class){
			if(INSTANCE == null){
				SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
				INSTANCE = new FileLog(context, df.format(System.currentTimeMillis()) + ".txt");
			}
		}
		return INSTANCE;
	}
	
	public void error(final String tag, final String message, final Throwable exception){
		Log.e(tag, message, exception);
		if(streamWriter != null){
			// The date is formatted now, not when the worker runs, so file timestamps show call
			// time even if the queue lags.
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, message, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void error(final String tag, final String message){
		Log.e(tag, message);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	/**
	 * The exception must be non-null, because its localized message is read for logcat before
	 * anything else.
	 */
	public void error(final String tag, final Throwable exception){
		Log.e(tag, exception.getLocalizedMessage(), exception);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						error_write(dateString, pid, tid, tag, null, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}

	public void debug(final String tag, final String message, final Throwable exception){
		Log.d(tag, message, exception);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, message, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void debug(final String tag, final String message){
		Log.d(tag, message);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void debug(final String tag, final Throwable exception){
		Log.d(tag, exception.getLocalizedMessage(), exception);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						debug_write(dateString, pid, tid, tag, null, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}

	public void warning(final String tag, final String message, final Throwable exception){
		Log.w(tag, message, exception);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, message, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void warning(final String tag, final String message){
		Log.w(tag, message);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, message, null);
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	public void warning(final String tag, final Throwable exception){
		Log.w(tag, exception.getLocalizedMessage(), exception);
		if(streamWriter != null){
			logQueue.postRunnable(new LogWorker(formatDate()) {
				@Override
				public void run() {
					try {
						warning_write(dateString, pid, tid, tag, null, exception);							
					} catch (IOException e) {
		                Log.e(LOG_TAG, "logging error", e);
					}
				}
			});
		}
	}
	
	/**
	 * Deletes every file in the logs folder except the one currently open.
	 */
	public void cleanup(){
		delete_logs();
	}
	
	
	
	public static void e(String tag, String message, Throwable exception) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.error(tag, message, exception);
		}
	}

	public static void e(String tag, String message) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			// Passes an explicit null throwable so the three-argument overload handles both the
			// logcat and file paths.
			log.error(tag, message, null);
		}
	}
	public static void e(String tag, Throwable e) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.error(tag, null, e);
		}
		
	}

	
	public static void w(String tag, String message, Throwable exception) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.warning(tag, message, exception);
		}
	}

	public static void w(String tag, String message) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.warning(tag, message, null);
		}
	}
	public static void w(String tag, Throwable e) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.warning(tag, null, e);
		}
		
	}

	public static void d(String tag, String message, Throwable exception) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.debug(tag, message, exception);
		}
	}

	public static void d(String tag, String message) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.debug(tag, message, null);
		}
	}
	public static void d(String tag, Throwable e) {
		FileLog log = FileLog.getInstance();
		if(log != null){
			log.debug(tag, null, e);
		}
		
	}
	


	/**
	 * Comparing absolute paths keeps the open file; if currentFile is null, every entry in the
	 * folder is deleted, and a failed delete is ignored.
	 */
	private void delete_logs(){
		File cacheDir = getCachePath(context);
		if(cacheDir == null){
			return ;
		}

		File folder = new File(cacheDir.getAbsolutePath() + "/logs");
		
		File files[] = folder.listFiles();
		
		if(files != null){			
			for(int i = 0; i < files.length; i++){
				File file = files[i];
				
				// keep the file currently being written
				if(currentFile != null){
					if(file.getAbsolutePath().equals(currentFile.getAbsolutePath()) == true)
						continue;
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Builds lines like "<date> 1234-5678 E/Net: timeout" for pid 1234, tid 5678 and tag Net. With
	 * a message, one line is written, followed directly by the exception's toString text if one is
	 * given. With only an exception, its toString line is followed by one line per stack frame,
	 * each with the same prefix.
	 */
	private void error_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException{
		if(message != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + message + "\n");
			if(exception != null)
				streamWriter.write(exception.toString());
		}
		else if(exception != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + exception + "\n");
	        StackTraceElement[] stackTrace = exception.getStackTrace();

	        for(int i = 0; i < stackTrace.length; i++){
				streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + stackTrace[i] + "\n");
	        }
		}
		else{
			return;
		}
		// Flushing after each record puts it on disk before the next queued worker runs.
		streamWriter.flush();
		
	}
	/**
	 * Same layout as error_write with a W level letter.
	 */
	private void warning_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException{
		if(message != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + message + "\n");
			if(exception != null)
				streamWriter.write(exception.toString());
		}
		else if(exception != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + exception + "\n");
	        StackTraceElement[] stackTrace = exception.getStackTrace();

	        for(int i = 0; i < stackTrace.length; i++){
				streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + stackTrace[i] + "\n");
	        }
		}
		else{
			return;
		}
		streamWriter.flush();
		
	}

	/**
	 * Same layout as error_write with a D level letter.
	 */
	private void debug_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException{
		if(message != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + message + "\n");
			if(exception != null)
				streamWriter.write(exception.toString());
		}
		else if(exception != null){
			streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + exception + "\n");
	        StackTraceElement[] stackTrace = exception.getStackTrace();

	        for(int i = 0; i < stackTrace.length; i++){
				streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + stackTrace[i] + "\n");
	        }
		}
		else{
			return;
		}
		streamWriter.flush();
		
	}
	
	/**
	 * Uses the app-specific external cache only while external storage reports mounted, otherwise
	 * the internal cache directory.
	 */
	private File getCachePath(Context context) {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)){
            return context.getExternalCacheDir();
        }
        else {
            return context.getCacheDir();
        }
    }
	
	private int getPID(){
		return Process.myPid();
	}
	private int getTID(){
		return Process.myTid();
	}
	private String formatDate(){
		synchronized(dateFormat){
			return dateFormat.format(System.currentTimeMillis());
		}
	}
    /**
     * Finds the first frame after the run of frames belonging to this exact class, i.e. the code
     * that called into the logger. Returns null if no such frame follows, for example when this
     * class never appears on the stack.
     */
    private StackTraceElement getCallerStackFrame() {
    	
    	Throwable t = new Throwable();
    	
    	StackTraceElement[] stackTrace = t.getStackTrace();
    	
    	// skip frames up to this class, then past all of its frames
    	int i = 0;
		while(i < stackTrace.length){
			if(stackTrace[i].getClassName().equals(this.getClass().getName()) == true)
				break;
			i++;
		}
		while(i < stackTrace.length){
			if(stackTrace[i].getClassName().equals(this.getClass().getName()) == false)
				break;
			i++;
		}
		
		if(i < stackTrace.length){
			return stackTrace[i];
		}
		return null;
    }

    /**
     * Subclasses override run; the fields are captured in the constructor on the logging thread,
     * so tid names the thread that logged, not the queue thread.
     */
    protected class LogWorker implements Runnable {
    	public int pid;
    	public int tid;
    	public String dateString = null;
    	
    	protected LogWorker(String dateString){
    		this.pid = getPID();
    		this.tid = getTID();
    		this.dateString = dateString;
    	}
    	
    	@Override
    	public void run() {
    	}
    }

	/**
	 * A thread with its own Looper and Handler; work posted from any thread runs on it one item at
	 * a time.
	 */
	public class DispatchQueue extends Thread{
		private volatile Handler handler = null;
		/**
		 * Opened once the handler exists; every public method waits on it, so posting right after
		 * construction blocks briefly instead of seeing a null handler.
		 */
		private CountDownLatch syncLatch = new CountDownLatch(1);
		public DispatchQueue(final String threadName) {
			setName(threadName);
			start();
		}
		/**
		 * A delay of zero or less sends immediately; interruption or other failures are reported
		 * through the static error helper rather than thrown.
		 */
		public void sendMessage(Message msg, int delay) {
			try {
				syncLatch.await();
				if (delay <= 0) {
					handler.sendMessage(msg);
				} else {
					handler.sendMessageDelayed(msg, delay);
				}
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}
		
		public void cancelRunnable(Runnable runnable) {
			try {
				syncLatch.await();
				handler.removeCallbacks(runnable);		
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}
		
		public void postRunnable(Runnable runnable) {
			postRunnable(runnable, 0);
		}
		
		/**
		 * Delay is in milliseconds; a value of zero or less posts for immediate run.
		 */
		public void postRunnable(Runnable runnable, long delay) {
			try {
				syncLatch.await();
				if (delay <= 0) {
					handler.post(runnable);
				} else {
					handler.postDelayed(runnable, delay);
				}		
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * Passing null removes every pending callback and message on this handler, including
		 * queued log writes.
		 */
		public void cleanupQueue() {
			try {
				syncLatch.await();
				handler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * Hook for messages sent through sendMessage; it does nothing unless overridden.
		 */
		public void handleMessage(Message inputMessage) {			
		}
		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, the no-argument Handler binds to this thread's looper.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					DispatchQueue.this.handleMessage(msg);
				}
			};
			// Released only after the handler is assigned, so waiters never see it null;
			// Looper.loop then blocks for the life of the thread.
			syncLatch.countDown();
			Looper.loop();
		}
	}
	

}
