/*
 * Handles DownloadManager broadcasts for the download that FileDownload enqueued last and reports
 * the outcome to the main application. Broadcasts whose download id differs from FileDownload's
 * last id are ignored; for a match, the status and reason for that id are read from the same
 * DownloadManager. A failure sends code "-1", and a success with reason 0 sends "0", each with the
 * stored URL, through sendFileUpDownEvent("on_load", ...). Paused, pending and running states are
 * only logged.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;

import java.net.HttpURLConnection;

public class FileDownloadReceiver extends BroadcastReceiver {
	 private static final String LOG_TAG = "FileDownloadReceiver";
	
	 /**
	  * Both fields are static, so each new receiver replaces the values for all instances.
	  */
	 private static FileDownload filedownload = null;
	 private static Context context = null;	 
	 
	 public FileDownloadReceiver(Context context) {
		 this.context = context;
		 // getInstance is static; the result is null if FileDownload.createInstance had not run
		 // yet.
		 this.filedownload = this.filedownload.getInstance();
	 }	 
	 @Override	  
     public void onReceive(Context context, Intent intent) {	 
		// This is a static call, so it works even when the field is null: it returns when no
		// FileDownload exists now. The next line covers a field that was captured as null at
		// construction.
		if(filedownload.getInstance() == null) return;	
		if(filedownload == null) return;	
        long lastedId = filedownload.getLastedId();
        DownloadManager.Query query = new DownloadManager.Query();
 	    query.setFilterById(lastedId);
 	 
 	    // -1 when the broadcast carries no download id.
 	    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);	      
        Log.d(LOG_TAG,"id : " + id + " lastedId : "+lastedId);

        // Only the latest download is reported; any earlier one finishing is logged and dropped.
        if(id != lastedId) {
        	Log.e(LOG_TAG, "id not match");
        	return;
        }
 	    Cursor cursor = filedownload.getDownloadManager().query(query);
 	    
        if (cursor != null) {
            // An empty cursor means the manager has no row for this id.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnStatus);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);             
            Log.d(LOG_TAG,"download receive: status : " + status +" reason : "+ reason);
            
            switch(status) {
	            case DownloadManager.STATUS_FAILED: 
			        // The failure event goes out before the reason is decoded, so the application
			        // gets "-1" whatever the reason.
			        sendEvent("-1", filedownload.getUrl());
			    	
	            	String errorMsg = null;
			        // For failures the reason column holds either a DownloadManager error code or
			        // an HTTP status. 404 is matched through HttpURLConnection.HTTP_NOT_FOUND, and
			        // any other value leaves errorMsg null; errorMsg is used only in the log.
			        switch(reason){
			            case DownloadManager.ERROR_CANNOT_RESUME:
			            	errorMsg = "ERROR_CANNOT_RESUME";
			            	break;
			            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			            	errorMsg = "ERROR_DEVICE_NOT_FOUND";
			            	break;
			           case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			            	errorMsg =  "ERROR_FILE_ALREADY_EXISTS";
			            	break;
			            case DownloadManager.ERROR_FILE_ERROR:
			            	errorMsg =  "ERROR_FILE_ERROR";
			            	break;
			            case DownloadManager.ERROR_HTTP_DATA_ERROR:
			            	errorMsg =  "ERROR_HTTP_DATA_ERROR";
			            	break;
			            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			            	errorMsg =  "ERROR_INSUFFICIENT_SPACE";
			            	break;
			            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			            	errorMsg =  "ERROR_TOO_MANY_REDIRECTS";
			            	break;
			            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			            	errorMsg =  "ERROR_UNHANDLED_HTTP_CODE";
			            	break;			            
			            case DownloadManager.ERROR_UNKNOWN:
			            	errorMsg = "ERROR_UNKNOWN";
			            	break;
			            case HttpURLConnection.HTTP_NOT_FOUND :
			            	errorMsg =  "ERROR_FIEL_NOT_FOUND";
			            	break;
			        }
			      	Log.d(LOG_TAG,"Download Failed[id: "+ lastedId + "], Reason Errorcode : " + reason +" Errormsg : "+ errorMsg);			      	
		            break;
		         
	            case DownloadManager.STATUS_PAUSED:
	            	Log.d(LOG_TAG,"Download Paused[id: "+ lastedId + "], Reason: " + reason);
	            	break;
	            
	            case DownloadManager.STATUS_PENDING:
	            	Log.d(LOG_TAG,"Download Pending[id: "+ lastedId + "], Reason: " + reason);
	            	break;
	            
	            case DownloadManager.STATUS_RUNNING:
	            	Log.d(LOG_TAG,"Download Running[id: "+ lastedId + "], Reason: " + reason);
	            	break;
	            
	            case DownloadManager.STATUS_SUCCESSFUL:
		            // A successful download with a nonzero reason sends no event.
		            if(reason == 0)
		            {
		            	Uri uri = filedownload.getDownloadManager().getUriForDownloadedFile(lastedId);
		            	Log.d(LOG_TAG, "Download completed.  uri : " +uri.toString() );
		            	sendEvent("0",filedownload.getUrl());
		            }
		            break;
            }   	         
            cursor.close();            
        }
     }
	 
	/**
	 * reason is the result code ("0" or "-1"), and path receives the download URL, passed on
	 * unchanged.
	 */
	private void sendEvent(String reason, String path){
		 TalrifenApplication application = Talrifen.getInstance().getMainApplication();
		 application.sendFileUpDownEvent("on_load", reason, path);
	}
    
}
