/*
 * Works out which update resources need downloading and then downloads them, with progress
 * reported through TalrifenUpdateManager state events. Each of the three sync methods loads the
 * stored current type definition, when archive info exists, and a new definition from a URL, a
 * local file or a bundled asset. The new definition is stored in the resource manager, and both
 * are looked up for the manager's OS and device type. New resources are matched to current ones by
 * file name and compared with isOutdated. Each sync fires a SYNCHRONIZE event at 0 on entry and at
 * 100 in its finally block, even when it fails. download then fetches each chosen resource into a
 * directory, retrying as the resource's OS entry allows.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * 기본 업데이트 핸들러(버전비교, http통신)
 */

public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler {

	private static final String LOG_TAG = "TalrifenDefaultUpdateHandler";
	protected TalrifenTypeDefinition currentTypeDefinition;
	protected TalrifenTypeDefinition newTypeDefinition;
	/**
	 * Connection and read timeout in seconds for sync; sync overwrites it from the stored
	 * definition's update item, and the value stays on this handler for later calls.
	 */
	protected int timeout = 30;
	
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Returns true when newVersion is higher than currentVersion, comparing dot-separated segments
	 * as integers from left to right, with the first differing segment deciding the result. A null
	 * current version always counts as outdated, and a null new version never does.
	 */
	protected boolean isOutdated(String currentVersion, String newVersion) {
		if(currentVersion == null) return true;
		if(newVersion == null) return false;
		
        // split takes a regex, so the dot is escaped; an empty string yields one empty segment,
        // which parses as 0.
        String[] cverStr = currentVersion.split("\\.");
        String[] nverStr = newVersion.split("\\.");   
        
        int i,j;
        i=j=0;
        // i and j always advance together, so this walks the shared leading segments; for "1.10"
        // against "1.9", 9 < 10 returns false.
        while(i < cverStr.length && j < nverStr.length){      
        	String currentStr = cverStr[i].toString();
        	String newStr = nverStr[j].toString();
        	int cver = 0;
        	int nver = 0;
        	// A segment that is not a plain integer, such as "2a", silently counts as 0, so "1.a"
        	// and "1.0" compare equal.
        	try{
        		cver =  Integer.parseInt(currentStr);
        	}catch (NumberFormatException e) {
			}
        	
        	try{
        		nver =Integer.parseInt(newStr);
        	}catch (NumberFormatException e) {
			}
            if(nver>cver){             	
            	return true;
            }
            else if(nver<cver){
            	return false;
            }
            i++;
            j++;
        }
        // Only extra segments on the new side matter: "1.2" against "1.2.1" is true, while "1.2"
        // against "1.2.0" is false. A longer current version such as "1.2.0" against "1.2" falls
        // through to false.
        if(nverStr.length > cverStr.length){
        	for(int k=i;k<nverStr.length;k++) {
        		int nver = 0;
        		String newStr = nverStr[k].toString();
        		try{
            		nver =  Integer.parseInt(newStr);
        		}catch (NumberFormatException e) {
    			}
        		if(nver>0) return true;
        	}
        }
		
		return false;
	}
	
	/**
	 * 디파인된 기본 주소에 접속하여 해당 Sruface별로 최신 infomation을 가져와서 업데이트 리스트를 생성하여 리턴한다.
	 */
	@Override
	public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		
		HttpURLConnection conn = null;
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
			
			// The current definition is loaded only when archive info exists; if it yields no
			// update item, currentResources stays empty and every new resource is added as new.
			if(rm.existArchiveInfo()) {
				currentTypeDefinition.load(new File(rm.getArchiveInfoPath()));
			}
					
			// The stored definition's timeout replaces the field before the request is made, so a
			// server-side setting takes effect from the next sync onward.
			if(currentTypeDefinition.getUpdateItem() != null) {
				setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			}
			
			URL url = new URL(updateURL);
			conn = (HttpURLConnection)url.openConnection();
			
			// The timeout is in seconds and is converted to milliseconds here, so 30 becomes
			// 30000.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();
			
			newTypeDefinition.load(conn.getInputStream());
			
			conn.disconnect();
			// The new definition is handed to the resource manager before any comparison, so it is
			// stored even when no resource turns out to need an update.
			rm.setTypeDefinition(newTypeDefinition);
			
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			// lookup receives an empty list and its return value replaces it; it filters the
			// update item by the manager's OS and device type.
			if(currentTypeDefinition.getUpdateItem() != null)
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if(newTypeDefinition.getUpdateItem() != null)
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			
			// A nested linear scan matches by file name, so the cost grows with the product of the
			// two list sizes. The first current entry with an equal file name wins.
			for(int i=0;i<newResources.size();i++){
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				for(int j=0; j<currentResources.size();j++){
					if(newResource.getFile().equals(currentResources.get(j).getFile())){
						currentResource = currentResources.get(j);	
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentResource.getVersion()+ " newVersion = " +newResource.getVersion());
						break;
					}
				}
				// A resource absent from the current definition is always queued; a matched one is
				// queued only when isOutdated reports a higher version.
				if(currentResource == null){
					resources.add(newResource);
				}else if(isOutdated(currentResource.getVersion(),newResource.getVersion())){
					resources.add(newResource);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Parse and I/O failures are printed and rethrown wrapped in TalrifenUpdateException,
			// so callers handle a single exception type.
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally{
			// The disconnect here covers failures before the disconnect in the try block. The
			// closing SYNCHRONIZE 100 event is fired on success and failure alike.
			if(conn != null) conn.disconnect();
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
		
		// The caller's list is appended to and returned, not replaced, so entries it already held
		// are kept.
		return resources;
	}

	/**
	 * directory path + TypeDefinition 파일을 읽어 업데이트 리스트를 생성하여 리턴한다.
	 * @param local
	 * @param resources
	 * @return
	 * @throws TalrifenUpdateException
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String local, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			
			if(resourceManager.existArchiveInfo()) {	
				currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
			}

			// Same comparison as sync, but the new definition is read from the given file path, so
			// the timeout plays no part.
			newTypeDefinition.load(new File(local));
			resourceManager.setTypeDefinition(newTypeDefinition);
			
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if(currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
			}
			
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if(newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			}
			
			for(int i=0;i<newResources.size();i++){
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				for(int j=0; j<currentResources.size();j++){
					if(newResource.getFile().equals(currentResources.get(j).getFile())){
						currentResource = currentResources.get(j);	
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentResource.getVersion()+ " newVersion = " +newResource.getVersion());
						break;
					}
				}
				if(currentResource == null){
					resources.add(newResource);
				}else if(isOutdated(currentResource.getVersion(),newResource.getVersion())){
					resources.add(newResource);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally{
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}		
		
		return resources;
	}
	
	@Override
	public List<TalrifenUpdateResource> syncFromAsset(String bootstrapName, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			
			//Updateinfo 파일이 있다면 Curruent typedefinition load
			if(resourceManager.existArchiveInfo()) {	
				currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
			}
			
				// The asset opened is always archive/ plus the bootstrap filename constant under
				// the asset manager.
				InputStream in = resourceManager.getAssetManager().open("archive/" +Constant.BOOTSTRAP_ANDROID_FILENAME);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				// The local project directory is created if missing, because the bootstrap copy is
				// written there.
				File localProjectDir = new File(resourceManager.getLocalProjectPath());
				if(!localProjectDir.exists()) TalrifenUtils.createDirectory(localProjectDir);
				File bootstrap = new File(localProjectDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);				
				bootstrap.createNewFile();		
				
				FileOutputStream bout = new FileOutputStream(bootstrap);
				byte[] buff = new byte[8192];
				int readSize=0;
				int totalReadSize=0;
				// Each chunk goes both to memory, for parsing, and to the temporary bootstrap file
				// on disk.
				while((readSize=in.read(buff)) != -1){						
					totalReadSize+=readSize;					
					out.write(buff, 0, readSize);
					bout.write(buff, 0, readSize);
				}
				bout.flush();
				bout.close();
					
				// The buffered bytes are decoded as UTF-8 and parsed by fromBootstrap, which can
				// throw the JSONException caught below.
				newTypeDefinition.fromBootstrap(new String(out.toByteArray(), "utf-8"));			
			
			resourceManager.setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			//구버전
			if(currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
			}
			
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if(newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			}
			// updatetype(application, server) 판단하기
			TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem();			
			// The update type comes from the new definition's update item and decides below
			// whether non-engine resources are queued at all.
			String _udpatetype = updateItem != null ? updateItem.getUpdatetype() : null;
			Log.d("NexacroDefaultHandler2", "syncFromAsset :: _updatetype=" + _udpatetype);
			
			for(int i=0;i<newResources.size();i++){
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				for(int j=0; j<currentResources.size();j++){
					if(newResource.getFile().equals(currentResources.get(j).getFile())){
						currentResource = currentResources.get(j);	
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentResource.getVersion()+ " newVersion = " +newResource.getVersion());
						break;
					}
				}
				
				// Engine resources ignore the stored definition and are compared with the
				// installed app's versionName.
				if(newResource.isEngine()){	// 엔진 리소스는 앱 패키지 버전과 비교
					String pkgName = "";
					String pkgVersion = "";
					Context context = Talrifen.getInstance().getContext();
					// Without a context pkgVersion stays empty, which isOutdated reads as segment
					// 0. For example, an empty pkgVersion against "1.0" is outdated, but against
					// "0.0" it is not.
					if(context != null) {
						pkgName = context.getPackageName();
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
						pkgVersion = packageInfo.versionName;
					}					
					Log.d("TalrifenDefaultUpdateHandler", "pkg.Version=" + pkgVersion + ", newRes.Version=" + newResource.getVersion());

					if(isOutdated(pkgVersion, newResource.getVersion())){
						resources.add(newResource);
					}
				}else{
					// When the update type is "server", no non-engine resource is queued here.
					// Otherwise an unmatched resource is always queued, and a matched one only
					// when its version is higher. The second test runs only when the first fails,
					// so it is not reached with a null currentResource.
					if(currentResource == null && _udpatetype.equals("server") == false){
						resources.add(newResource);
					}else if( _udpatetype.equals("server") == false && isOutdated(currentResource.getVersion(),newResource.getVersion())){
						resources.add(newResource);
					}					
				}
			}
			
			// The update type is published to the manager only after the list is built, and it is
			// skipped if any step above throws.
			TalrifenUpdateManager.getInstance().setUpdateType(_udpatetype);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally{
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
		
		
		return resources;
	}

	/**
	 * Resource를 다운로드 성공시 호출되는 콜백 함수
	 */
	@Override
	public void success(TalrifenUpdateResource resource)	throws TalrifenUpdateException {
		
	}
	
	/**
	 * resource에 지정된 retry 만큼 reActive한다.
	 */
	@Override
	public boolean download(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
		
		// The retry count comes from the resource's OS entry. A count of 2 allows up to three
		// attempts, and the first success returns at once.
		int retry = resource.getUpdateOS().getRetry();
		
		if(retry>0) {
			for(int i=0;i<retry+1;i++) {
				try {
					return download_internal(resource, path);
				} catch (TalrifenUpdateException e) {					
					// Failures before the last attempt are swallowed; the exception from the final
					// attempt is the one rethrown.
					if(i == retry) {
						throw e;
					}
				}
			}
			
			return false;
		} else {
			return download_internal(resource, path);
		}		
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first. The trailing
	 * separator stops a sibling such as "/data/app2/x" from matching the directory "/data/app".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if(!dirPath.endsWith(File.separator)) dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * 해당 Surface의 경로에 다운 받는다.
	 * @param resource
	 * @param path
	 * @return
	 * @throws TalrifenUpdateException
	 */
	private boolean download_internal(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {

		InputStream in=null;
		String etag = null;

		HttpsURLConnection httpsURLConnection = null;
		HttpURLConnection httpURLConnection = null;

		try {
			// A DOWNLOAD event at 0 marks the start of this resource before the connection is
			// opened.
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 0));

			int _updateTotalSize = 0;

			URL url = new URL(resource.getURL());

			// The protocol picks the connection type; both branches use the resource OS timeout in
			// seconds, converted to milliseconds.
			if ("https".equals(url.getProtocol())) {
				HttpsURLConnection conn2 = (HttpsURLConnection) url.openConnection();
				httpsURLConnection = conn2;
				conn2.setRequestMethod("GET");

				conn2.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
				conn2.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);
				// On API levels 16 to 22, the HTTPS connection gets the socket factory of an
				// SSLContext requested for TLSv1.2. Passing nulls to init uses the default key and
				// trust managers.
				if(Build.VERSION.SDK_INT <= 22 && Build.VERSION.SDK_INT >= 16) {

					SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
					sslcontext.init(null, null, null);
					conn2.setSSLSocketFactory(sslcontext.getSocketFactory());
				}

				conn2.connect();

				in = conn2.getInputStream();

				// getContentLength returns -1 when the length is unknown, which disables the
				// percentage progress below.
				_updateTotalSize = conn2.getContentLength();
				conn2.getHeaderFields();

			} else {
				HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
				httpURLConnection = conn2;
				conn2.setRequestMethod("GET");
				conn2.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
				conn2.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);
				conn2.connect();

				in = conn2.getInputStream();

				_updateTotalSize = conn2.getContentLength();
				conn2.getHeaderFields();
			}

			// 진행 상태를 알릴 바이트 간격
			long fsz=0;
			// 전체 Content 크기
			long tsz=_updateTotalSize;

			// fsz is the byte step between progress events: half below 100000, a fifth below
			// 500000 and a tenth below 1000000. For example, 250000 bytes gives a 50000-byte step.
			if(tsz>0) {
				if(tsz < 100000)
					fsz = Math.round(tsz/2.0);
				else if(tsz >= 100000 && tsz < 500000)
					fsz = Math.round(tsz/5.0);
				else if(tsz>=500000 && tsz < 1000000)
					fsz = Math.round(tsz/10.0);
				else {
					// tsz/102400 is long division before widening, so 1000000 gives a count of 9,
					// and the step becomes round(1000000/9.0) = 111111.
					double cnt = tsz/102400;
					fsz = Math.round(tsz/cnt);
				}
			}

			TalrifenUtils.createDirectory(path,true);

			//파일을 생성한다.
			File file = new File(path, resource.getFile());
			// Checks that a file name such as "../x" cannot place the download outside path; such
			// a name aborts with an IOException.
			if(!isInsideDirectory(new File(path, "."), file)) {
				throw new IOException("Invalid resource file name: " + resource.getFile());
			}
			// Any existing file is removed first, and writing starts at offset 0, so the result
			// holds only this download.
			TalrifenUtils.removeFile(file);

			RandomAccessFile random = new RandomAccessFile(file, "rw");
			random.seek(0);
			byte[] buff = new byte[8192];
			int readSize=0;
			long total=0;
			int ft = 0;			
			int status = 0;
			while((readSize=in.read(buff)) != -1) {
				total+=readSize;				
				random.write(buff, 0, readSize);
				
				if(fsz>0){
					// ft counts the steps already reported and rises by one per read at most, so a
					// read that spans several steps catches up on later reads. With a 50000-byte
					// step, 60000 bytes read reports status 24 on a 250000-byte total.
					if(total/fsz>ft){	            		
	            		ft++;	            		
	            		status=(int)(((total*100)/tsz));
	            		TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, status));
	            	}
				} else {
					// With an unknown length, the event value is ft, a count that rises by one per
					// read and is not a percentage. The running total is copied into
					// _updateTotalSize so the completion check below matches.
					if(total>ft){
	            		ft++;
	            		TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, ft));
	            	}
					_updateTotalSize=(int)total;					
				}
			}
			// A final 100 event is sent unless the last percentage already reached 100.
			if(status<100){
				TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 100));
			}		
			random.close();

			if(_updateTotalSize == total) Log.d("LO","완료파일 : "+file.getName());

			}catch(MalformedURLException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			} catch (SocketTimeoutException e) {
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
			} catch(IOException | NoSuchAlgorithmException | KeyManagementException e) {    			
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			} finally{
				// The stream is closed and whichever connection was opened is disconnected,
				// whether the download succeeded or threw.
				if(in != null) 
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (httpsURLConnection != null) httpsURLConnection.disconnect();
					else if (httpURLConnection != null) httpURLConnection.disconnect();
			}


			// Success always returns true; every failure leaves as a TalrifenUpdateException
			// instead.
			return true;
			}

}
