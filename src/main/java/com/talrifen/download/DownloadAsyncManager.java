/*
 * Runs the update manager's resource update on an AsyncTask background thread and reports its
 * stages to an OnDownloadResultListener on the UI thread. The constructor counts the outdated
 * resources once and starts the task at once. onPreExecute reports the start, and a state listener
 * registered in doInBackground turns update events into published progress. onPostExecute then
 * reports success or, if update() threw, an error. Every callback passes request ID 0.
 */
package com.talrifen.download;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.TalrifenUpdateException;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUpdateStateEvent;
import com.talrifen.TalrifenUpdateStateListener;
import com.talrifen.util.Log;

public class DownloadAsyncManager extends AsyncTask<TalrifenUpdateManager, Object, Void> {
	private final static String LOG_TAG = DownloadAsyncManager.class.getSimpleName();

	/**
	 * listener 정의
	 */
	private OnDownloadResultListener	mListener;
	private TalrifenUpdateManager		mUpdateManager;
	@SuppressWarnings("unused")
	private Context						mContext;

	/**
	 * resource 다운로드 관련 상태플래그
	 */
	private boolean				bError;
	private final int			resourceCount;
	/**
	 * This is the 1-based index of the resource being processed, and only a finished decompress
	 * advances it. With three resources, for example, the second resource's download events report
	 * 2.
	 */
	private int					count = 1;
	
	public DownloadAsyncManager(Context context, TalrifenUpdateManager updateManager, OnDownloadResultListener listener) {
		mListener = listener;
		mUpdateManager = updateManager;
		mContext = context;
		bError = false;
		resourceCount = mUpdateManager.getOutdatedResources().size();
		
		Log.e(LOG_TAG, "resourceCount : "+resourceCount);
		// The task starts from the constructor, so each instance runs once; as with any AsyncTask,
		// construct it on the UI thread.
		execute(mUpdateManager);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Log.e(LOG_TAG, "onPostExecute");
		super.onPostExecute(result);
		
		// This is set only when update() threw; the error path calls onCancelled, which reports
		// onError.
		if(bError)
			this.onCancelled();
		else
			mListener.onResult(0);
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		Log.e(LOG_TAG, "onProgressUpdate");
		super.onProgressUpdate(values);
		
		if(bError)
			this.onCancelled();
		else {
			// The order matches publishProgress in doInBackground: status, count, then the stage
			// name.
			int status	= (Integer) values[0];
			int count	= (Integer) values[1];
			String type	= (String) values[2];
			
			mListener.onDownloading(0, status, count, resourceCount, type);
		}
			
	}
	@Override
	protected void onCancelled() {	
		super.onCancelled();
		
		mListener.onError(0, 0);
	}
	@Override
	protected void onPreExecute() {
		Log.e(LOG_TAG, "onPreExecute");
		super.onPreExecute();
		
		mListener.onStart(0, resourceCount);
	}
	
	@Override
	protected Void doInBackground(TalrifenUpdateManager... params) {
		Log.e(LOG_TAG, "doInBackground");

		mUpdateManager.addUpdateStateListener(new TalrifenUpdateStateListener() {
			
			@Override
			public void update(TalrifenUpdateStateEvent evt) {

				TalrifenUpdateResource resource				= evt.getResource();
				TalrifenUpdateStateEvent.StateType type		= evt.getType();
				int status									= evt.getStatus();
				switch(type) {
				case DOWNLOAD:
					
					Log.d(LOG_TAG,"download (" + resource.getURL() + "), status = " + status);
					publishProgress(status, count, "DOWNLOAD");
					break;
				case DECOMPRESS:
					
					Log.d(LOG_TAG,"decompress (" + resource.getURL() + "), status = " + status);
					// The post-increment publishes the finished resource's index and then moves on
					// to the next one.
					if(status == 100)
						publishProgress(status, count++, "DECOMPRESS");
					break;
				case SYNCHRONIZE:
					
					Log.d(LOG_TAG,"synchronize , status = " + status);
					break;
				case PROCESS:
					Log.d(LOG_TAG,"progress, status = " + status);
					break;
				default:
					break;
				}
			}  
		});
		
        try {  
            // This call blocks the background thread and fires the listener above, so
            // publishProgress carries its events to the UI thread.
            mUpdateManager.update();  
        } catch (TalrifenUpdateException e) {  
            e.printStackTrace();
            bError = true;
        }
        
		return null;
	}
}
