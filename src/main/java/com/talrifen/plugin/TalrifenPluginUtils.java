/*
 * Wraps calls on a TalrifenPluginView so code on any thread can read and set properties, invoke
 * methods, change visibility, enablement and position, and capture a bitmap. Each operation has a
 * direct form, which checks for a null view and calls it on the current thread. Most also have a
 * form with a uiThread flag, often with an async flag too. When the caller is off the UI thread,
 * that form wraps the request in a PluginTask and posts it with ThreadUtils.runOnUiThread. For a
 * waiting call, begin() closes the task's ConditionVariable before posting, run() opens it when
 * done, and end() blocks the caller. Overloads taking a plugin ID first look up the view through
 * TalrifenPluginManager, then delegate.
 */
package com.talrifen.plugin;

import android.graphics.Rect;
import android.os.ConditionVariable;

import com.talrifen.util.ImageDescription;
import com.talrifen.util.ThreadUtils;

public class TalrifenPluginUtils {
	
	private static final String LOG_TAG = new String("TalrifenPluginUtils");
	/**
	 * Wait limit in milliseconds, passed to ConditionVariable.block(long) by most waiting
	 * wrappers; when it runs out, the caller goes on whether or not the UI thread has run the
	 * task.
	 */
	private static final long defaultTimeout = 1000L;
	
	/**
	 * Each value selects exactly one branch of PluginTask.run, which decides which task fields are
	 * read as input and which are filled as output.
	 */
	public static enum  TaskType {
		GET_PROPERTY,
		SET_PROPERTY,
		CALL_METHOD,
		HIDE,
		SHOW,
		IS_VISIBLE,
		SET_VISIBLE,
		SET_ENABLE,
		UPDATE_POSITION,
		GET_BITMAP
	}
	
	/**
	 * Plugin Task
	 * Runs one plugin view operation; begin()/end() let the caller wait until it has finished.
	 */
	protected static class PluginTask implements Runnable {
		/**
		 * View that run() operates on; the wrappers have already checked it for null before
		 * building the task.
		 */
		private TalrifenPluginView pluginView;
		private TaskType type;
		
		/**
		 * Holds the property name for GET_PROPERTY and SET_PROPERTY, or the method name for
		 * CALL_METHOD.
		 */
		private String name;
		/**
		 * JSON value for SET_PROPERTY or the method parameter for CALL_METHOD.
		 */
		private String inputString;
		/**
		 * Result slot for GET_PROPERTY and CALL_METHOD; it stays null until run() assigns it.
		 */
		private String outputString;
		
		/**
		 * Serves as input for SET_VISIBLE and as output for IS_VISIBLE, where run() overwrites it;
		 * it defaults to false.
		 */
		private boolean visible;
		/**
		 * Input for SET_ENABLE only; no other task type reads it.
		 */
		private boolean enable;
		
		/**
		 * Output slot for GET_BITMAP, null until run() assigns it.
		 */
		private ImageDescription image;
		
		private Rect rect;
		
		/**
		 * Stays null until begin() is called; with a null lock, run() opens nothing and both end()
		 * forms return at once, which is how the async mode avoids waiting.
		 */
		private ConditionVariable lock;
				
		/**
		 * Used for task types that need only the view and the type: HIDE, SHOW, IS_VISIBLE,
		 * UPDATE_POSITION and GET_BITMAP.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type) {
			this.pluginView = pluginView;
			this.type = type;
		}
		
		/**
		 * Used for GET_PROPERTY, where name is the property to read.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type, String name) {
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
		}

		/**
		 * Used for SET_PROPERTY and CALL_METHOD, where inputString is the value or the method
		 * parameter.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type, String name, String inputString) {
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
			this.inputString = inputString;
		}
		
		/**
		 * Used for SET_VISIBLE and SET_ENABLE; callers pass true for whichever flag the chosen
		 * type does not read.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type, boolean visible, boolean enable) {
			this.pluginView = pluginView;
			this.type = type;
			this.visible = visible;
			this.enable = enable;
		}
		
		public PluginTask(TalrifenPluginView pluginView, TaskType type, Rect rect) {
			this.pluginView = pluginView;
			this.type = type;
			this.rect = rect;
		}
		
		public String getOutputString() {
			return outputString;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public Rect getRect() {
			return rect;
		}
		
		protected ImageDescription getImage() {
			return image;
		}
		
		/**
		 * Must be called before the task is posted. If run() opened the lock first, close() here
		 * would shut it again and end() would wait the full timeout. Calling it again on the same
		 * task reuses the lock and closes it once more.
		 */
		public void begin() {
			if(lock==null) {
				lock = new ConditionVariable();
			}			
			lock.close();
		}
		
		/**
		 * Blocks with no limit until run() opens the lock; callMethod relies on this form.
		 */
		public void end() {
			if(lock!=null) {
				lock.block();
			}			
		}
		
		/**
		 * Returns after at most timeout milliseconds even if run() has not happened yet. The
		 * boolean result of block(timeout) is ignored, so callers cannot tell a timeout from
		 * completion.
		 */
		public void end(long timeout) {
			if(lock!=null) {
				lock.block(timeout);
			}			
		}
		
		/**
		 * Runs on the UI thread when posted. The lock is opened in finally, so a waiting caller is
		 * released even when the plugin call throws. A TalrifenPluginException is only printed
		 * here, and results such as outputString, visible or image keep their previous values.
		 */
		public void run() {
			try {
				switch(type) {
					case GET_PROPERTY:
						outputString = TalrifenPluginUtils.getProperty(pluginView, name);
						break;
					case SET_PROPERTY:
						TalrifenPluginUtils.setProperty(pluginView, name, inputString);
						break;
					case CALL_METHOD:
						outputString = TalrifenPluginUtils.callMethod(pluginView, name, inputString);
						break;
					case HIDE:
						TalrifenPluginUtils.hideView(pluginView);
						break;
					case SHOW:
						TalrifenPluginUtils.showView(pluginView);
						break;
					case IS_VISIBLE:
						visible = TalrifenPluginUtils.isVisible(pluginView);				
						break;
					case SET_VISIBLE:
						TalrifenPluginUtils.setVisible(pluginView, visible);				
						break;
					case SET_ENABLE:
						TalrifenPluginUtils.setEnable(pluginView, enable);				
						break;
					case UPDATE_POSITION:
						TalrifenPluginUtils.updatePosition(pluginView);				
						break;
					case GET_BITMAP:
						image = TalrifenPluginUtils.getBitmap(pluginView);
						break;
				}
			}catch(TalrifenPluginException e) {
				e.printStackTrace();
			}finally {
				if(lock!=null)
					lock.open();
			}
		}
	}
	
	/**
	 * Every member is static; the protected constructor still allows subclassing.
	 */
	protected TalrifenPluginUtils() {
	}
	
	/**
	 * The direct forms, here through getBitmap, run on the calling thread. They throw
	 * TalrifenPluginException for a null view before touching it, and exceptions from the view
	 * reach the caller.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.setProperty(name, jsonString);
	}
	
	public static String getProperty(TalrifenPluginView pluginView, String name) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return pluginView.getProperty(name);
	}
	
	public static String callMethod(TalrifenPluginView pluginView, String methodName, String methodParam) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return pluginView.callMethod(methodName, methodParam);
	}
	
	public static void hideView(TalrifenPluginView pluginView) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.hide();
	}
	
	public static void showView(TalrifenPluginView pluginView) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.show();
	}
	
	public static void setVisible(TalrifenPluginView pluginView, boolean visible) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.setVisible(visible);
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.setEnable(enable);
	}
	
	public static boolean isVisible(TalrifenPluginView pluginView) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return pluginView.isVisible();
	}
	
	public static void updatePosition(TalrifenPluginView pluginView) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		pluginView.updatePosition();
	}
	
	public static ImageDescription getBitmap(TalrifenPluginView pluginView) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return pluginView.getBitmap();
	}
	
	/**
	 * The task is posted only when uiThread is true and the caller is off the UI thread; otherwise
	 * the direct call runs here. Once posted, exceptions inside the view are printed by run()
	 * instead of reaching the caller. With async false this waits up to defaultTimeout. With async
	 * true, begin() is skipped, so end() returns at once.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		// Already being on the UI thread means calling directly avoids posting a task and then
		// waiting on itself.
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.setProperty(pluginView, name, jsonString);
			return;
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.SET_PROPERTY, name, jsonString);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				// Closing the lock before posting ensures the open() in run() cannot be lost.
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			// Runs in finally so that a thread that posted a task and then hit an exception still
			// waits for it; with a null lock this returns immediately.
			task.end(defaultTimeout);
		}
	}
	
	/**
	 * Defaults async to false, so a caller off the UI thread waits for the property to be set.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.setProperty(pluginView, name, jsonString, uiThread, false);
	}
	
	/**
	 * Takes no async flag, so a caller off the UI thread always waits. If 1000 ms pass before
	 * run() assigns outputString, the method returns null.
	 */
	public static String getProperty(TalrifenPluginView pluginView, String name, boolean uiThread) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			return TalrifenPluginUtils.getProperty(pluginView, name);
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.GET_PROPERTY, name);
		try {
			if(ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
		// Reads the value written by run() on the UI thread after end() has returned.
		return task.getOutputString();
	}
	
	/**
	 * With async true this returns null at once and the method result is lost. With async false,
	 * end() waits without a timeout, unlike the other wrappers, so the caller blocks until the UI
	 * thread finishes the call.
	 */
	public static String callMethod(TalrifenPluginView pluginView, String methodName, String methodParam, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			return TalrifenPluginUtils.callMethod(pluginView, methodName, methodParam);
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.CALL_METHOD, methodName, methodParam);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
				// The finally block still runs task.end(), which returns immediately because
				// begin() was never called.
				return null;
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			// No timeout here, so a caller off the UI thread stays blocked until run() opens the
			// lock.
			task.end();
		}
		return task.getOutputString();
	}
	
	/**
	 * Defaults async to false, so the method result is returned to the caller.
	 */
	public static String callMethod(TalrifenPluginView pluginView, String methodName, String methodParam, boolean uiThread) throws TalrifenPluginException {
		return TalrifenPluginUtils.callMethod(pluginView, methodName, methodParam, uiThread, false);
	}
	
	/**
	 * Follows the same dispatch as the five-argument setProperty: direct call when allowed,
	 * otherwise a posted HIDE task with an optional wait of up to 1000 ms.
	 */
	public static void hideView(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.hideView(pluginView);
			return;
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.HIDE);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
	}
	
	public static void hideView(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.hideView(pluginView, uiThread, false);		
	}
	
	/**
	 * Same dispatch as hideView, posting a SHOW task instead.
	 */
	public static void showView(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.showView(pluginView);
			return;
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.SHOW);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
	}
	
	public static void showView(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.showView(pluginView, uiThread, false);		
	}
	
	/**
	 * Posts a SET_VISIBLE task carrying the requested visibility; the true passed for enable is
	 * not read by that branch of run().
	 */
	public static void setVisible(TalrifenPluginView pluginView, boolean visible, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.setVisible(pluginView, visible);
			return;
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.SET_VISIBLE, visible, true);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
	}
	
	public static void setVisible(TalrifenPluginView pluginView, boolean visible, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.setVisible(pluginView, visible, uiThread, false);		
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.setEnable(pluginView, enable);
			return;
		}
		
		// The true passed as the visible argument is not read for SET_ENABLE; only the enable
		// field reaches the view.
		PluginTask task = new PluginTask(pluginView, TaskType.SET_ENABLE, true, enable);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.setEnable(pluginView, enable, uiThread, false);		
	}
	
	/**
	 * Posted as IS_VISIBLE, the answer comes back through the task's visible field. With async
	 * true the method does not wait, so it returns the field's initial false unless the UI thread
	 * has already run the task. With async false, it also returns false if 1000 ms pass first.
	 */
	public static boolean isVisible(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			return TalrifenPluginUtils.isVisible(pluginView);
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.IS_VISIBLE);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
		return task.isVisible();
	}
	
	/**
	 * Defaults async to false, so the caller waits for the real visibility value.
	 */
	public static boolean isVisible(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		return TalrifenPluginUtils.isVisible(pluginView, uiThread,false);		
	}
	
	/**
	 * Same dispatch as hideView, posting an UPDATE_POSITION task.
	 */
	public static void updatePosition(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			TalrifenPluginUtils.updatePosition(pluginView);
			return;
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.UPDATE_POSITION);
		try {
			if(async || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
	}
	
	public static void updatePosition(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.updatePosition(pluginView, uiThread, false);		
	}
	
	/**
	 * Takes no async flag, so a caller off the UI thread waits up to 1000 ms. If the bitmap has
	 * not been produced by then, it returns null.
	 */
	public static ImageDescription getBitmap(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		
		if(uiThread==false || ThreadUtils.isUiThread()) {
			return TalrifenPluginUtils.getBitmap(pluginView);
		}
		
		PluginTask task = new PluginTask(pluginView, TaskType.GET_BITMAP);
		try {
			if(ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(task);            
			}else {
				task.begin();
				ThreadUtils.runOnUiThread(task);            
			}
		}finally {
			task.end(defaultTimeout);
		}
		return task.getImage();
	}
	
	/**
	 * Overloads taking a plugin ID look up the view through TalrifenPluginManager. If no view is
	 * registered for the ID, they throw an exception that names the ID.
	 */
	public static void setProperty(String pluginId, String name, String jsonString) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.setProperty(pluginView, name, jsonString);
	}
	
	/**
	 * The ID is resolved on the calling thread; only the later view call may be moved to the UI
	 * thread.
	 */
	public static void setProperty(String pluginId, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.setProperty(pluginView, name, jsonString, uiThread, async);
	}
	
	/**
	 * Defaults async to false, the same as the view-based overload.
	 */
	public static void setProperty(String pluginId, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.setProperty(pluginId, name, jsonString, uiThread, false);
	}
	
	public static String getProperty(String pluginId, String name) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.getProperty(pluginView, name);
	}
	
	public static String getProperty(String pluginId, String name, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.getProperty(pluginView, name, uiThread);
	}
	
	public static String callMethod(String pluginId, String methodName, String methodParam) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.callMethod(pluginView, methodName, methodParam);
	}
	
	/**
	 * Passes async through, so with async true and a caller off the UI thread this returns null.
	 */
	public static String callMethod(String pluginId, String methodName, String methodParam, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.callMethod(pluginView, methodName, methodParam, uiThread, async);
	}
	
	public static String callMethod(String pluginId, String methodName, String methodParam, boolean uiThread) throws TalrifenPluginException {
		return TalrifenPluginUtils.callMethod(pluginId, methodName, methodParam, uiThread, false);
	}
	
	public static void setVisible(String pluginId, boolean visible) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.setVisible(pluginView, visible);
	}
	
	public static void setVisible(String pluginId, boolean visible, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.setVisible(pluginView, visible, uiThread, async);
	}
	
	public static void setVisible(String pluginId, boolean visible, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.setVisible(pluginId, visible, uiThread, false);
	}
	
	public static boolean isVisible(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.isVisible(pluginView);
	}
	
	public static boolean isVisible(String pluginId, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.isVisible(pluginView, uiThread, async);
	}
	
	/**
	 * Waits like the three-argument form with async false, but returns void, so the visibility
	 * result is discarded.
	 */
	public static void isVisible(String pluginId, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.isVisible(pluginId, uiThread, false);
	}
	
	public static void updatePosition(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.updatePosition(pluginView);
	}
	
	/**
	 * The lookup happens on the calling thread before any task is posted.
	 */
	public static void updatePosition(String pluginId, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		TalrifenPluginUtils.updatePosition(pluginView, uiThread, async);
	}
	
	public static void updatePosition(String pluginId, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginUtils.updatePosition(pluginId, uiThread, false);
	}
	
	public static ImageDescription getBitmap(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.getBitmap(pluginView);
	}
	
	/**
	 * The bitmap wait limit of 1000 ms applies after the lookup succeeds.
	 */
	public static ImageDescription getBitmap(String pluginId, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginView pluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(pluginView==null) {
			throw new TalrifenPluginException("Plugin("+pluginId+") not found.");
		}
		return TalrifenPluginUtils.getBitmap(pluginView, uiThread);
	}
	
	/**
	 * There is no null check here, so a null view fails with a NullPointerException rather than a
	 * TalrifenPluginException.
	 */
	public static void beginBitmapDrawing(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.beginBitmapDrawing();
	}
	
	/**
	 * Forwards directly on the calling thread, with no null check and no marshalling onto the UI
	 * thread.
	 */
	public static void endBitmapDrawing(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.endBitmapDrawing();
	}
}
