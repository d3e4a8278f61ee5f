/*
 * Downloads a URL through the system DownloadManager after a permission check, and remembers the
 * latest download so FileDownloadReceiver can report on it. download packs the URL and any headers
 * into a JSON object and passes it to the shared permission manager; executeDownload then runs
 * with that same object, either at once or later from onPermissionGranted. To name the file,
 * executeDownload makes its own HTTP request and reads Content-Disposition, falls back to the
 * URL's last path segment, and reduces the result to a bare base name. It then enqueues the
 * request into the public Downloads folder. The enqueued id, the manager and the URL stay in
 * instance fields, which the receiver reads through the getters.
 */
package com.talrifen.component;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class FileDownload  implements TalrifenPermissionListener {
	
	private static final String LOG_TAG = "FileDownload";
	
    private DownloadManager downloadManager;    
    private DownloadManager.Request downloadRequest;
    private Uri urlToDownload;
    
	private String url = null;
	private String fileName = null;
    List<String> fileNames= null;
    /**
     * -1 until the first enqueue; each new download overwrites it, so only the latest one is
     * tracked.
     */
    private long lastedId=-1;
    
    private BroadcastReceiver completeReceiver = null;	
    private BroadcastReceiver notificationclickReceiver = null;

  	private Context context;

   	public void setDownloadManager(DownloadManager downloadManager){
   		this.downloadManager = downloadManager;
   		
   	}
   	public DownloadManager getDownloadManager(){
   		return this.downloadManager;
   		
   	}
   	public void setUrl(String url){
  		this.url=url;
  	}
  	public String getUrl(){
  		return this.url;
  	
  	}
   	
   	public void setLastedId(long lastedId){
   		this.lastedId=lastedId;
   		 		
   	}
   	public long getLastedId(){
   		return this.lastedId;
   		
   	}   	

  	private FileDownload(Context context){
  		this.context = context;     		
  	}
  	
	private static FileDownload INSTANCE;
	
	/**
	 * Only the first call creates the instance and keeps its context as passed; later calls return
	 * it unchanged. getInstance returns null until this has run.
	 */
	synchronized static public FileDownload createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FileDownload(context);
		}
		return INSTANCE;
	}
	
	@SuppressLint("NewApi") 
	synchronized static public FileDownload getInstance() {
		return INSTANCE;
	}
	
	@SuppressLint("NewApi") 
	public void download(String strUrl, String destPath, Map<String, String> headers){
		// The JSON object carries the request through the permission flow, so executeDownload can
		// rebuild it later from "strUrl" and "headers" alone.
		JSONObject paramObject = new JSONObject();
		
		try {
			paramObject.put("strUrl", strUrl);			
			// Headers go into a nested object only when the map is non-empty; executeDownload
			// checks for the "headers" key before reading it.
			if(headers != null && headers.size()>0) {
				JSONObject headerObject = new JSONObject();
				for (String key : headers.keySet()) {		
					headerObject.put(key, headers.get(key));
				}
				paramObject.put("headers", headerObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();	
		npm.setClazz(getClass());
		npm.execute(paramObject);
		
		// Without permissions the request waits for onPermissionGranted; with them the download
		// starts on the calling thread.
		if(!npm.hasPermissions()) {			
			npm.permissionrunUiThread();		
		}else {
			executeDownload(paramObject);
		}
	}		
	
	private void executeDownload(JSONObject paramObject) {	
		String strUrl = null;
		String destPath = null;	
		// Left empty when the JSON has no "headers" key, and the request then carries no extra
		// headers.
		Map<String, String> headers = new HashMap<String, String>();
		
		try {
			strUrl = paramObject.getString("strUrl");
			
			//Retrieve headers from JSON, and store them in Map<String, String> headers
			if(paramObject.has("headers")){
				JSONObject headerObject = paramObject.getJSONObject("headers");
				Iterator<String> keys= headerObject.keys();
				while(keys.hasNext()){
					String key = keys.next();
					String value = headerObject.getString(key);
					headers.put(key, value);
				}
				
			}		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Log.d(LOG_TAG, "strUrl : "+strUrl+ " destPath : "+destPath);
		

        
		
		if(strUrl!=null && !strUrl.isEmpty()) {
			this.urlToDownload = Uri.parse(strUrl);
			
			// getFilenameFromUri makes a blocking HTTP request on the calling thread, taking up to
			// 10 s to connect and 15 s to read. It gives null on any I/O failure, which leads to
			// the fallback below.
			fileName = toBaseName(getFilenameFromUri(strUrl, headers));
			
			//If no filename was found, fall back to the last path segment of the URL.
			if(fileName == null){
				fileName = toBaseName(urlToDownload.getLastPathSegment());
			}		
			// If neither the response header nor the URL path yields a name, the method returns
			// without enqueuing anything.
			if(fileName == null){
				return;
			}
			
			Log.d(LOG_TAG, "fileName :"+fileName);
		}else if ( strUrl ==null|| strUrl.isEmpty()) {
			return;
		}
		
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);        
	        downloadRequest = new DownloadManager.Request(this.urlToDownload);
	        
	        //Add all headers from Map to new DownloadRequest
	        if(headers != null && headers.size()>0) {			
		          for (String key : headers.keySet()) {
		        	  downloadRequest.addRequestHeader(key, headers.get(key));
		          }
			}

	        downloadRequest.setDescription("File Downloader");
          	downloadRequest.setTitle(fileName);
            // Wi-Fi and mobile networks are allowed; roaming is not.
            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);
	        downloadRequest.setAllowedOverRoaming(false);	     
	        
	        
	        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
	        // the whole name becomes the extension. For example, "photo.JPG" gives "JPG", which
	        // matches case-insensitively and sets an image MIME type.
	        String strFileExtension = fileName.substring(fileName.lastIndexOf(".")+1);
	        
            Log.d(LOG_TAG," strFileExtension : " + strFileExtension);
            
	        if(strFileExtension.equalsIgnoreCase("jpg") || strFileExtension.equalsIgnoreCase("jpeg") || strFileExtension.equalsIgnoreCase("gif") ||
	           strFileExtension.equalsIgnoreCase("png") || strFileExtension.equalsIgnoreCase("bmp"))
	        	downloadRequest.setMimeType("image/*"); 
	        
        	// The notification stays visible while the download runs and after it completes.
        	downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        // fileName has already been through toBaseName, so it holds no path separators and is
	        // not "." or "..", which keeps the file directly inside Downloads.
	        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
	        // Creates the Downloads folder if it is missing, before the request is handed over.
	        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
	        // enqueue returns the id that the completion broadcast carries; FileDownloadReceiver
	        // compares the broadcast against it.
	        lastedId = downloadManager.enqueue(downloadRequest);	
	        
	       
	        // These setters write the same fields assigned above; the URL stored here is the one
	        // the receiver reports.
	        setDownloadManager(downloadManager);
	        setUrl(strUrl);
	        setLastedId(lastedId);	
	}
	
    /**
     * Registers a receiver for notification clicks. When a clicked download's id equals lastedId,
     * the receiver unregisters itself and clears the field, so
     * notificationClick_unregisterReceiver then does nothing.
     */
    public void notificationClick_registerReceiver() {    	
    	notificationclickReceiver = new BroadcastReceiver(){
    		public void onReceive(Context context, Intent intent) {
    			Log.e(LOG_TAG,"onReceive  ACTION_NOTIFICATION_CLICKED ");
                String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
                long[] ids = intent.getLongArrayExtra(extraId);                
                // The broadcast can list several ids; only a match with the latest download
                // removes the receiver.
                for (long id : ids) {
                    if(id==lastedId && notificationclickReceiver != null) {
                    	context.unregisterReceiver(notificationclickReceiver);
                    	notificationclickReceiver = null;
                    }
                }
    		}
		};  
		context.registerReceiver(notificationclickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED)); 
    }
    
    /**
     * Keeps the part after the last '/' or '\' and trims it, so "../docs/a.pdf " gives "a.pdf".
     * Null input, an empty result, "." and ".." all give null, which callers treat as no name.
     */
    private static String toBaseName(String name) {
    	if (name == null) return null;
    	String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
    	if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
    	return base;
    }
    
    public void notificationClick_unregisterReceiver() {    	
		// Returns at once when nothing is registered, so a second call does nothing.
		if(notificationclickReceiver==null) return;		
		context.unregisterReceiver(notificationclickReceiver);             
		notificationclickReceiver = null;
    }	
    private static String  URLEncoder(String url){
    	URI uri = null;
		  StringBuffer buf = new StringBuffer();

		    try {
		    	 uri = new URI(url);
		    	  if (uri.getScheme() != null) {
				        buf.append(uri.getScheme());
				        buf.append(":");
				    }
		    	  if (uri.getHost() != null) {
				        if (uri.getScheme() != null) {
				            buf.append("//");
				        }
				        if (uri.getUserInfo() != null) {
				            buf.append(uri.getUserInfo());
				            buf.append('@');
				        }
				    }
		    	  buf.append(uri.getHost());

				    if (uri.getPort() != -1) {
				        buf.append(':');
				        buf.append(uri.getPort());
				    }
			        
			        if (uri.getPath() != null) {
					       StringTokenizer tokenizer = new StringTokenizer(uri.getPath(), "/");
					       String token = null;
					       String temp = "";
					 
					       while (tokenizer.hasMoreTokens()) {
							 token = tokenizer.nextToken();
							 try {
								token = java.net.URLEncoder.encode(token,"UTF-8");
								temp += "/" + token;
						       } catch (UnsupportedEncodingException e) {
							     e.printStackTrace();
						}
				    }
					       buf.append(temp);
					}
					 
					if (uri.getQuery() != null) {
					    buf.append('?');
					    buf.append(uri.getQuery());
					    }
					 
					if (uri.getFragment() != null) {
					    buf.append('#');
					    buf.append(uri.getFragment());
					}
		      
		    } catch (URISyntaxException e) {
		    	e.printStackTrace();

		    }
		  
		    
	      return buf.toString();
	}
	  /**
	   * Returns the distinct keys of the query string: each '&'-separated piece contributes the
	   * text before its first '='. For example, "a=1&b=2&a=3" gives {a, b}.
	   */
	  public static Set<String> getQueryParameterNames(Uri uri) {
		    String query = uri.getQuery();
		    List<String> paramKeys= new ArrayList<String>();
		    for (String param : query.split("&")) {
		      String[] pair = param.split("=");
		      String key = pair[0];
		      paramKeys.add(key);
		    }
		    
		    return new HashSet<String>(paramKeys);
	  }

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");			
		executeDownload(paramObject);
		
	}

	/**
	 * Get file name from the origin Uri.
	 * Found it in Http response header. 
	 * @param Uri
	 * @param headers
	 * @return The name of file downloaded from requested Uri
	 */
	protected static String getFilenameFromUri(String Uri, Map<String, String> headers) {
		String filename = null;
		
		try {			
			URL url = new URL(Uri);
			HttpURLConnection urlConnection = null;
			
			// Get filename from the origin Uri.
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(15000);
			
			//Add all headers from Map to urlConnection Header
			if(headers != null && headers.size()>0) {			
				for (String key : headers.keySet()) {
					// The caller's headers are set on this lookup request as well as on the
					// download request.
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}
			
			urlConnection.connect();
			filename = getFilenameFromConnection(urlConnection);
			urlConnection.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return filename;
	}

	/**
	 * The filename directive of the answer's Content-Disposition header, decoded; null when there
	 * is none.
	 */
	protected static String getFilenameFromConnection(HttpURLConnection urlConnection) throws IOException {
		String filename = null;
			
			String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
			if(contentDisposition != null) {
				// split content-disposition and take the filename directive.
			    String[] values = contentDisposition.split(";");
	            for (String value : values) {
	                String[] valuesSplited = value.split("=");
	                if (valuesSplited.length == 2 && valuesSplited[0].trim().equals("filename")) {
	                    filename = valuesSplited[1].trim();
	                    filename = filename.replace("\"","");
	                }
	            }

			} 
			
			String contentType = urlConnection.getHeaderField("Content-Type");
			
			String charset = "UTF-8";
			if(contentType != null){
				// "text/plain; charset=ISO-8859-1" gives "ISO-8859-1"; without a charset
				// parameter, UTF-8 is assumed.
				String[] values = contentType.split("charset=");
				if(values.length > 1) {
					charset = values[1].replace("charset=", "").replace("\"", "").trim();
				}
			}
			
			if(filename != null) {
				try {
					// The name is turned back into bytes using the header charset (always
					// ISO-8859-1 below API 21), read as UTF-8, then URL-decoded, so
					// percent-escapes become characters and '+' becomes a space. An unknown
					// charset name throws UnsupportedEncodingException, an IOException, which
					// reaches getFilenameFromUri and yields null.
					if(Build.VERSION.SDK_INT < 21){					
						filename = URLDecoder.decode(new String(filename.getBytes("ISO-8859-1"),"UTF-8"), "UTF-8");
					}else{
						filename = URLDecoder.decode(new String(filename.getBytes(charset),"UTF-8"), "UTF-8");
					}				
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		return filename;
	}
}
