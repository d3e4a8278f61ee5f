/*
 * Keeps one process-wide registry of extended API adapter objects in two synchronized maps, one
 * keyed by object id and one keyed by an integer request code. Adapters are built by reflection
 * from a class name. createInstance must run before getInstance returns anything but null, and it
 * ignores its context argument once the instance exists. newExtendedAPIObject registers new
 * objects by id, while request-code entries are added separately through setExtendedAPIObject.
 * callback hands an adapter's event to ThreadUtils.runOnUiThread, and from there it goes to the
 * application's sendExtendedAPIEvent together with the adapter's stored native context value.
 */
package com.talrifen;

import android.app.Activity;
import android.content.Context;

import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TalrifenExtendedAPIManager {

	/**
	 * Null until the first createInstance call.
	 */
	public static TalrifenExtendedAPIManager INSTANCE;

	private static final String LOG_TAG = "TalrifenExtendedAPIManager";

	private Context context;

	private Map<String, TalrifenExtendedAPI> objects;
	/**
	 * Separate from objects: an adapter is found here only after setExtendedAPIObject stores it
	 * under a request code, because creation registers by id alone.
	 */
	private Map<Integer, TalrifenExtendedAPI> objectsByRequestCode;

	private Activity activity;

	public static synchronized TalrifenExtendedAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds the adapter named by extendedAPIAdapterName and stores contextExtendedAPI on it. It
	 * then registers the adapter under objectId in the manager passed as an argument, rather than
	 * this one, and a second object with the same id replaces the first. Every caught reflection
	 * failure is rethrown wrapped in TalrifenExtendedAPIException.
	 */
	public synchronized TalrifenExtendedAPI newExtendedAPIObject(String objectId, String extendedAPIAdapterName, TalrifenExtendedAPIManager talrifenExtendedAPIManager, long contextExtendedAPI) throws TalrifenExtendedAPIException {

		// Adapter classes must be visible to the class loader that loaded TalrifenExtendedAPI.
		ClassLoader loader = TalrifenExtendedAPI.class.getClassLoader();
		TalrifenExtendedAPI extendedAPIObject = null;

		try {
			Class<? extends TalrifenExtendedAPI> extendedAPIClass = (Class<? extends TalrifenExtendedAPI>) loader.loadClass(extendedAPIAdapterName);
			// The adapter needs a public constructor taking only the object id, or
			// NoSuchMethodException is thrown as TalrifenExtendedAPIException.
			Constructor<? extends TalrifenExtendedAPI> constructor = extendedAPIClass.getConstructor(String.class);

			extendedAPIObject = constructor.newInstance(objectId);
			extendedAPIObject.setContextExtendedAPI(contextExtendedAPI);

		} catch (NoSuchMethodException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalArgumentException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InstantiationException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalAccessException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InvocationTargetException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (ClassNotFoundException e) {
			// Only a missing class is logged before the rethrow; the other failures reach the
			// caller without a log entry.
			Log.e(LOG_TAG, "ExtnededAPI Adapter Not Found", e);
			throw new TalrifenExtendedAPIException(e);
		}

		if (extendedAPIObject != null) {
			talrifenExtendedAPIManager.objects.put(objectId, extendedAPIObject);
		}

		return extendedAPIObject;
	}

	/**
	 * Carries one event to the application. run reads the application and the native context from
	 * the adapter when it runs, not when the event was queued.
	 */
	protected class NativeCallbackThr extends Thread {
		private TalrifenExtendedAPI extendedAPI;

		private TalrifenExAPIVariantArray eventInfoArray;

		public NativeCallbackThr(TalrifenExtendedAPI extendedAPI, TalrifenExAPIVariantArray eventInfoArray) {
			this.extendedAPI = extendedAPI;
			this.eventInfoArray = eventInfoArray;
		}

		@Override
		public void run() {
			TalrifenApplication application = extendedAPI.getApplication();
			application.sendExtendedAPIEvent(extendedAPI.getContextExtendedAPI(), this.eventInfoArray);
		}
	}

	/**
	 * Instantiates a new extended API manager.
	 * 
	 * @param ctx
	 *            the ctx
	 */
	private TalrifenExtendedAPIManager(Context ctx) {

		this.context = ctx;
		// Each map is wrapped with Collections.synchronizedMap, so every single get, put or remove
		// is atomic on its own, on top of the method-level lock.
		this.objects = Collections.synchronizedMap(new HashMap<String, TalrifenExtendedAPI>());
		this.objectsByRequestCode = Collections.synchronizedMap(new HashMap<Integer, TalrifenExtendedAPI>());
	}

	/**
	 * <p>
	 * 싱글톤 인스턴스를 생성한다. 이미 있으면 기존 인스턴스를 반환한다.
	 * <p>
	 * 
	 * @return TalrifenExtendedAPIManager
	 */
	public synchronized static TalrifenExtendedAPIManager createInstance(Context context) {

		// Later calls return the first instance and drop their context argument.
		if (INSTANCE == null) {
			INSTANCE = new TalrifenExtendedAPIManager(context);
		}

		return INSTANCE;
	}

	public Activity getActivity() {
		// Resolves the activity through Talrifen's main application on every call instead of
		// returning the stored field.
		return Talrifen.getInstance().getMainApplication().getMainActivity();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public synchronized TalrifenExtendedAPI getExtendedAPIObject(String id) {
		return objects.get(id);
	}

	public synchronized void removeExtendedAPIObject(String id) {
		if (objects.containsKey(id)) {
			objects.remove(id);
		}
	}

	public synchronized void setExtendedAPIObject(int requestCode, TalrifenExtendedAPI extendedAPI) {
		objectsByRequestCode.put(requestCode, extendedAPI);
	}

	/**
	 * The int key is boxed to Integer, so this finds entries stored by setExtendedAPIObject with
	 * the same code; an unknown code returns null.
	 */
	public synchronized TalrifenExtendedAPI getExtendedAPIObject(int requestCode) {
		return objectsByRequestCode.get(requestCode);
	}

	public synchronized void removeExtendedAPIObject(int requestCode) {
		if (objectsByRequestCode.containsKey(requestCode)) {
			objectsByRequestCode.remove(requestCode);
		}
	}

	public void removePluginObject(TalrifenExtendedAPI extendedAPI) {
	}

	public void callback(TalrifenExtendedAPI extendedAPI, TalrifenExAPIVariantArray eventInfoArray) {
		// The Thread object is passed to ThreadUtils.runOnUiThread as a Runnable; no thread is
		// started by this code.
		ThreadUtils.runOnUiThread(new NativeCallbackThr(extendedAPI, eventInfoArray));
	}
}
