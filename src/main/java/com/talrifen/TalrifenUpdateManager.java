/*
 * Keeps an app's local project files in step with a bootstrap description of its resources, taking
 * them either from the APK assets or from a server and writing them to disk. One shared instance
 * is created from a Context. sync() clears the outdated list and runs a background task that asks
 * the update handler to fill it, choosing assets or server by the update type and whether a
 * bundled archive exists, then reports the outcome through the registered callback. update() walks
 * that list, downloading, copying or unpacking each resource with path checks, then writes the
 * bootstrap, resource-info, script and archive-info files while firing progress events to
 * listeners. updateFromLocal() applies the same final steps to files already placed in a local
 * directory.
 */
package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenUpdateManager {

	private static final String LOG_TAG = "TalrifenUpdateManager";

	/**
	 * Single shared instance. It is null until createInstance or getInstance(Context) runs, so
	 * getInstance() with no argument returns null before that.
	 */
	private static TalrifenUpdateManager INSTANCE;

	/**
	 * Passed with deviceType to TalrifenUpdateItem.lookup in getResources and updateFromLocal to
	 * pick the resources for this device; the value is the word Android, a space and the OS
	 * release string.
	 */
	private String osType = "Android " + Build.VERSION.RELEASE;
	private String deviceType = Build.MODEL;

	/**
	 * Overwritten by getResources from the update item's autoupdate value: true only when it reads
	 * auto, in any letter case.
	 */
	private boolean autoUpdate = true;
	private String updateType = "update";			// updateType property
															// - update, local, server
	
	private String errorMsg = null;
	
	
	/**
	 * Receives the single outcome of a sync: true when resources were found or a failure may be
	 * passed over, false otherwise. onPostExecute calls it on every path, so it must be set before
	 * sync() is called.
	 */
	interface OnCheckUpdateResourceFromServerCb 
	{
		
		void onCheckUpdateResourceFromServer(boolean isCompleted);
		
	}
	
	public void setOnCheckUpdateServerCb(OnCheckUpdateResourceFromServerCb _cbFn) 
	{
	    this.syncCallback = _cbFn;
	}


	
	
	private String confirmationMessage = null;
	
	private TalrifenUpdateHandler updateHandler;

	/**
	 * Wrapped in a synchronized list, and the add, remove and fire methods are also synchronized
	 * on the manager, so registration and firing do not interleave.
	 */
	private List<TalrifenUpdateStateListener> updateStateListeners;
	/**
	 * Filled during sync by the update handler, which receives this list in sync, syncFromAsset
	 * and syncFromLocal, and consumed by update and updateFromLocal. getOutdatedResources returns
	 * this same list, not a copy.
	 */
	private List<TalrifenUpdateResource> outdatedResources;

	private TalrifenResourceManager resourceManager;
	private Context context;
	
	private OnCheckUpdateResourceFromServerCb syncCallback;
	
	
	
	// Resource location
	public enum ResourceLocation {
		Asset, Server
	}

	/**
	 * Set only by SyncTask: Asset when resources come from the APK assets, Server when they must
	 * be downloaded. It stays null until the first sync, and update() then treats the resources as
	 * assets, because it only downloads when this is Server.
	 */
	private ResourceLocation resourceLocation;

	/**
	 * restoreUpdateType runs last, after every field is assigned, because it receives this manager
	 * before the constructor returns.
	 */
	protected TalrifenUpdateManager(Context context) {
		this.context = context;
		this.resourceManager = Talrifen.getInstance().getResourceManager();
		// Default handler. setUpdateHandler can replace it, and every sync, download and success
		// notification below goes through whichever handler is current.
		this.updateHandler = new TalrifenDefaultUpdateHandler2();
		this.updateStateListeners = Collections.synchronizedList(new ArrayList<TalrifenUpdateStateListener>());
		outdatedResources = new ArrayList<TalrifenUpdateResource>();
		Talrifen.getInstance().restoreUpdateType(this);
	}

	/**
	 * Creates the instance on the first call only; later calls return the existing one and ignore
	 * their context. The application context is kept instead of the passed one, so the long-lived
	 * singleton does not hold a shorter-lived context such as an activity.
	 */
	public static synchronized TalrifenUpdateManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public static synchronized TalrifenUpdateManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Same lazy creation as createInstance. It locks the class object, which is the monitor a
	 * static synchronized method uses, so the two factories cannot create two instances.
	 */
	public static TalrifenUpdateManager getInstance(Context context) {
        synchronized (TalrifenUpdateManager.class) {
           if (INSTANCE == null) {
               INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }
	
	
	/**
	 * Runs at the start of update, sync and updateFromLocal. Only when an old TALRIFEN directory
	 * exists under the app's files directory and the current project path does not exist yet does
	 * it ask FileUtils to create a symbolic link between the two paths. In every other case it
	 * does nothing.
	 */
	private void migrate() {
		String oldLocalPath = TalrifenUtils.completePath(context.getFilesDir().getAbsolutePath(), "TALRIFEN");
		File oldLocalFile = new File(oldLocalPath);
		if(oldLocalFile.exists() == false || oldLocalFile.isDirectory() == false) {
			return;
		}
		
		String localProjectPath = resourceManager.getLocalProjectPath();
		File localProjectFile = new File(localProjectPath);
		// An existing project path is left untouched, so the link is made at most once.
		if(localProjectFile.exists()) {
			return;
		}

		try {
			FileUtils.createSymbolicLink(localProjectPath, oldLocalPath);
		} catch(IOException e) {
			Log.e(LOG_TAG, "migration failed.", e);
			e.printStackTrace();
		}
	}

	
	public void setResourceManager(TalrifenResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public TalrifenResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public TalrifenUpdateHandler getUpdateHandler() {
		return this.updateHandler;
	}

	public String getOsType() {
		return osType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}
	
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	
	public String getUpdateType() {
		return this.updateType;
	}

	public void setUpdateHandler(TalrifenUpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}
	
	public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

	public ResourceLocation getResourceLocation() {
	    return this.resourceLocation;
	}
	
	public void setResourceLocation(ResourceLocation resourceLocation) {
	    this.resourceLocation = resourceLocation;
	}
	
	public void setConfirmationMessage(String message) {
	    this.confirmationMessage = message;
	}
	
	public String getConfirmationMessage() {
	    return this.confirmationMessage;
	}
	
	/**
	 * Reads the installed archive info file and returns the resources that apply to this OS and
	 * device. A parse or read error yields an empty list, while an archive info without an update
	 * item yields null, so callers must handle both. As a side effect it resets autoUpdate from
	 * the item.
	 */
	public List<TalrifenUpdateResource> getResources() {
		List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		try {
			currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return resources;
		} catch (SAXException e) {
			e.printStackTrace();
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			return resources;
		}
		
		TalrifenUpdateItem item = currentTypeDefinition.getUpdateItem();

		if (item == null)
			return null;

		// lookup receives the empty list and returns the filled one, which replaces resources.
		resources = item.lookup(osType, deviceType, resources);
		setAutoUpdate(item.getAutoupdate().equalsIgnoreCase("auto"));

		return resources;
	}

	/**
	 * Application List of updated resource Management. Sync performs the roll on
	 * outdatedResources.
	 * 
	 * @return List of outdated resource.
	 */
	public List<TalrifenUpdateResource> getOutdatedResources() {
		return this.outdatedResources;
	}
	public List<TalrifenUpdateStateListener> getUpdateStateListeners() {
		return this.updateStateListeners;
	}

	/**
	 * UpdateStateListener Event add.
	 *
	 * @param listener UpdateStateListener added to the update status
	 */
	public synchronized void addUpdateStateListener(TalrifenUpdateStateListener listener) {
		updateStateListeners.add(listener);
	}
	/**
	 * UpdateStateListener Event remove.
	 *
	 * @param listener UpdateStateListener delete to update status
	 */
	public synchronized void removeUpdateStateListener(TalrifenUpdateStateListener listener) {
		updateStateListeners.remove(listener);
	}

	/**
	 * fire UpdateState Event.
	 *
	 * @param evt Event generated by the exchange.
	 */
	public synchronized void fireUpdateState(TalrifenUpdateStateEvent evt) {
		// Listeners are called in registration order on the calling thread, which during update
		// and extraction is the thread running the update.
		for (int i = 0; i < updateStateListeners.size(); i++) {
			updateStateListeners.get(i).update(evt);
		}
	}

	/**
	 * Applies the outdated resources found by the last sync. </P>
	 * <OL>
	 *	 <LI>Archived resources are downloaded and extracted, or extracted from the assets. </LI>
	 *	 <LI>Other resources are downloaded into the project path, or copied from the assets. </LI>
	 *	 <LI>An updated engine is downloaded and handed to the updater activity. </LI>
	 *	 <LI>The bootstrap file is renamed and the resource and archive information is written. </LI>
	 * </OL>
	 * @throws TalrifenUpdateException
	 */
	public synchronized void update() throws TalrifenUpdateException {
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		String tmpPath = rm.getTmpPath();
		// Engine downloads go to the external cache directory instead of tmpPath, because tmpPath
		// is deleted before the engine file is handed to the updater activity.
		String downloadPath = rm.getContext().getExternalCacheDir().getAbsolutePath();
		migrate();

		TalrifenResourceManager.Resource resourceInfo = null;
		// The stored resource info is loaded so extraction can add to what earlier updates
		// recorded. When it is missing or fails to parse, a fresh one is started, and the files
		// written at the end then hold only what this run records.
		File resourceInfoFile = new File(localProjectPath, Constant.RESOURCE_INFO_FILE);
		if (resourceInfoFile.exists()) {
			try {
				resourceInfo = rm.parseResource( resourceInfoFile );
			} catch (Exception e) {
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		} else {
			resourceInfo = rm.newResource();
		}

		// Set only when the engine download succeeds. It decides which of the two cleanup paths
		// runs at the end.
		TalrifenUpdateResource resourceEngine = null;
		try {
			// Downloading depends on where the last sync found the resources. With no sync yet the
			// location is null, and no download is made.
			boolean downloadRequired = (getResourceLocation() == ResourceLocation.Server);
			
			String updateType = getUpdateType();
			Log.d(LOG_TAG, "update: updateType => " + updateType + ", downloadRequired => " + downloadRequired);
			
			// Local mode requires the bundled archive, and update() makes no download call in it,
			// even if the last sync chose the server.
			if( updateType.equalsIgnoreCase("local") )
			{
				if( !rm.isExistArchive() )
				{
					throw new TalrifenUpdateException("Resource not found.");
				}
				
				if( getResourceLocation() == ResourceLocation.Server )
					downloadRequired = false;
			}
			
			if( updateType.equalsIgnoreCase("update") )
			{
			}

			// Resources are handled in list order. An exception from any non-engine resource stops
			// the loop, and the later resources are not applied.
			for (int i = 0; i < outdatedResources.size(); i++) {
				TalrifenUpdateResource resource = outdatedResources.get(i);
				// The engine is only downloaded here, outside local mode, and installed after the
				// project files are written. It is remembered only when the download reports
				// success, yet it is marked successful in every case.
				if (resource.isEngine() == true) {
					if( !updateType.equalsIgnoreCase("local") )
					{
						if (updateHandler.download(resource, downloadPath) == true)
						{
							resourceEngine = resource;
						}
					}
					
					updateHandler.success(resource);
					continue;
				}
				
				// In server mode, non-engine resources are marked successful without being
				// downloaded or copied by this loop.
				if( updateType.equalsIgnoreCase("server") )
				{
					updateHandler.success(resource);
					continue;
				}
				
				try {
					if (resource.isArchived() == true) {
						if (downloadRequired == true) {
							// Rejects a file name that would resolve outside tmpPath, for example
							// one containing ../, before the download writes it.
							checkInsideDirectory(tmpPath, new File(tmpPath, resource.getFile()).getPath());
							if (updateHandler.download(resource, tmpPath) == true)
							{
								// Extraction runs only when the handler reports that the download
								// succeeded. A failed download is still marked successful after
								// this block.
								extract2( resourceInfo, resource, tmpPath );
							}
						}
						else {
							// Assets path: the archive is unpacked straight from the APK, with no
							// temporary copy.
							extract3( resourceInfo, resource );
						}
					} else {
						if (downloadRequired == true) {
							// The target path must stay inside the project, and the file inside
							// the target, before anything is written there.
							String targetPath = TalrifenUtils.completePath(localProjectPath, resource.getTargetPath());
							checkInsideDirectory(localProjectPath, targetPath);
							checkInsideDirectory(targetPath, new File(targetPath, resource.getFile()).getPath());
							updateHandler.download(resource, targetPath);
						} else {
							copyFromAsset( resourceInfo, resource );
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
				}
				updateHandler.success(resource);
			}

			try {
				// Progress of the final phase is reported as 0, 10, 30, 60 and 100 around the four
				// writes below, with no resource attached.
				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0 ) );

				//	Update of the file name change.
				File bootstrap = new File( resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME );
				// Moves a temporarily named bootstrap to its final name. When no such file exists,
				// for example because the sync's success path already renamed it, nothing happens.
				if( bootstrap.exists() ) {
					bootstrap.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
				}

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10 ) );

				// The resource info gathered during extraction is turned into the archive-files
				// script and then saved, so the next update can parse it back.
				resourceInfo.buildJavaScript2( new File(localProjectPath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE) );

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30 ) );

				resourceInfo.writeTo( new File(localProjectPath, Constant.RESOURCE_INFO_FILE) );
				
				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60 ) );

				resourceManager.getTypeDefinition().writeTo(new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml"));

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100 ) );

				// With an engine to install, cleanup happens here instead of in the finally block,
				// before control passes to the updater activity with the cache path and the
				// engine's file name.
				if (resourceEngine != null) {
					TalrifenUtils.removeFile(tmpPath);
					TalrifenUtils.changeFilePermission(localProjectPath);
					
					// Let the updater activity upgrade the runtime engine.
					Talrifen.getInstance().getMainApplication().getUpdatorActivity().updateRuntimeEngine(downloadPath, resourceEngine.getFile());
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
		} finally {
			// Cleanup runs on success and on failure whenever no engine download succeeded:
			// tmpPath is removed and project permissions are reset.
			if (resourceEngine == null) {
				TalrifenUtils.removeFile(tmpPath);
				TalrifenUtils.changeFilePermission(localProjectPath);
			}
		}
	}
	
	/**
	 * Runs the comparison off the main thread and reports back on it. A null result means failure,
	 * while any non-null list, even an empty one, counts as success.
	 */
	private class SyncTask extends AsyncTask<Void, Void, List<TalrifenUpdateResource> > 
	{
	    
	    @Override
	    protected List<TalrifenUpdateResource> doInBackground(Void... params) 
	    {
	        List<TalrifenUpdateResource> updateResource = null;
            final TalrifenResourceManager rm = resourceManager;
            
            try {
                
                // Without a bootstrap URL only the bundled archive can be used, which the final
                // else branch handles.
                String bootstrapURL = rm.getBootstrapURL();
                if (bootstrapURL != null) 
                {
                    // updateType property => update, local, server
                    String updateType = getUpdateType();
                    
                    // Update mode: on a first run with a bundled archive the assets are tried
                    // first, and the server only when they show nothing outdated. Otherwise the
                    // server is used directly. Example: on a first run with an archive present,
                    // syncFromAsset returns two resources, so they are returned and no server sync
                    // is made.
                    if( updateType.equalsIgnoreCase("update") )
                    {
                        final Talrifen talrifen = Talrifen.getInstance();
                        if (rm.isExistArchive() == true) {
                            if( talrifen.isFirstRun(true) ) 
                            {
                                setResourceLocation(ResourceLocation.Asset);
                                
                                updateResource = updateHandler.syncFromAsset(bootstrapURL, outdatedResources);
                                if (updateResource.size() > 0)
                                    return updateResource;
                                
                                // The update type is read again after the asset sync. If it is now
                                // local, the empty asset result is returned instead of syncing
                                // with the server.
                                String typeAfterSync = getUpdateType();
                                if( typeAfterSync != null && typeAfterSync.equalsIgnoreCase("local") ) 
                                {
                                    return updateResource;
                                }
                                
                                setResourceLocation(ResourceLocation.Server);
                                return updateHandler.sync(bootstrapURL, outdatedResources);
                            } else {
                                // Not a first run: the server is the reference even if an archive
                                // is bundled.
                                setResourceLocation(ResourceLocation.Server);
                                return updateHandler.sync(bootstrapURL, outdatedResources);
                            }
                        } else {
                            // No bundled archive: the server is the only source.
                            setResourceLocation(ResourceLocation.Server);
                            return updateHandler.sync(bootstrapURL, outdatedResources);
                        }
                    }
                    else
                    {
                        // Local mode uses only syncFromAsset. Without a bundled archive the result
                        // stays null, and the sync is reported as a failure.
                        if( updateType.equalsIgnoreCase("local") )
                        {
                            // Local Mode
                            setResourceLocation(ResourceLocation.Asset);
                            
                            if( rm.isExistArchive() )
                            {
                                updateResource = updateHandler.syncFromAsset(bootstrapURL, outdatedResources);
                            }
                            
                            return updateResource;
                        }
                        
                        // Server mode goes straight to updateHandler.sync, even when an archive is
                        // bundled.
                        if( updateType.equalsIgnoreCase("server") )
                        {
                            // Server Mode
                            setResourceLocation(ResourceLocation.Server);
                            return updateHandler.sync(bootstrapURL, outdatedResources);
                        }
                    }
                }
                else
                {
                    // Local Mode
                    setResourceLocation(ResourceLocation.Asset);
                    // No URL: with a bundled archive the assets are compared. Without one, control
                    // falls through and null is returned.
                    if (rm.isExistArchive() == true)
                    {
                        return updateHandler.syncFromAsset(bootstrapURL, outdatedResources);
                    }
                }
                
            } catch (TalrifenUpdateException e) {
                // A handler failure becomes a null result, which onPostExecute reports as a
                // failure or as a fail-pass.
                e.printStackTrace();
                return null;
            }
            
            // Reached for an update type other than update, local or server, or when there is no
            // URL and no archive; updateResource is still null then.
            return updateResource;
	    }
	    
	    @Override
	    protected void onPostExecute(List<TalrifenUpdateResource> result) 
	    {
	        // Example of the failure path: in update mode, not a first run, with fail-pass
	        // configured and the server unreachable, the result is null and the callback still
	        // receives true. Outside update mode, a null result always reports false.
	        if( result == null ) 
	        {
	        	if( getUpdateType().equalsIgnoreCase( "update" ) )
                {
                    
                    final Talrifen talrifen = Talrifen.getInstance();
                    boolean failpass = talrifen.getConfig().getUpdatorConfig().isFailPass();
                    
                    // The first-run test overrides the configured fail-pass.
                    if( talrifen.isFirstRun() ) 
                    {
                        failpass = false; 
                    }
                    
                    if( failpass ) 
                    {
                    	syncCallback.onCheckUpdateResourceFromServer(true);
                    } 
                    else 
                    {
                    	syncCallback.onCheckUpdateResourceFromServer(false);
                    }
                }
	            else
	            {
	            	syncCallback.onCheckUpdateResourceFromServer(false);
	            }
	        }
	        else
	        {
	            //  change of bootstrap file name.
	            File bootstrap = new File( resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME );
                // On success the temporarily named bootstrap takes its final name before the
                // callback, as update() also does.
                if( bootstrap.exists() )
                {
                    bootstrap.renameTo( new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME) );
                }
	            
	            syncCallback.onCheckUpdateResourceFromServer(true);
	        }
	        
	    }
	    
	}

	/**
	 * Builds the list of outdated resources in a background task. </P>
	 * <OL>
	 *	 <LI>The list is compared from the assets or from the server, depending on the update type. </LI>
	 *	 <LI>The result is reported through the callback set with setOnCheckUpdateServerCb. </LI>
	 * </OL>
	 *
	 * @throws TalrifenUpdateException
	 */
	public synchronized void sync() throws TalrifenUpdateException {
		// The list is cleared before the task starts because the handlers add to it. sync returns
		// at once, so a caller must wait for the callback before update(), which reads this list
		// and the resource location that the task sets.
		outdatedResources.clear();
		// Runs on the calling thread, before the background task starts.
		migrate();
		new SyncTask().execute(new Void[0]);
	}
	
	
	/**
	 * Applies resources that already sit in localPath, described by the bootstrap file at
	 * newBootstrap. With sync true the handler builds the outdated list from that bootstrap;
	 * otherwise every resource for this OS and device whose file exists in localPath is taken.
	 * Archives are unpacked and other files are moved, then the same final files as in update()
	 * are written. Once applying starts, localPath is deleted afterwards, even on failure.
	 */
	public synchronized void updateFromLocal( String localPath, String newBootstrap, boolean sync ) throws TalrifenUpdateException 
	{
		TalrifenResourceManager rm = resourceManager;
		final String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();
		migrate();

		TalrifenResourceManager.Resource resourceInfo = null;
		
		File resourceInfoFile = new File(localProjectPath, Constant.RESOURCE_INFO_FILE);
		
		if (resourceInfoFile.exists()) 
		{
			try 
			{
				resourceInfo = rm.parseResource( resourceInfoFile );
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		} 
		else 
		{
			resourceInfo = rm.newResource();
		}

		if( sync )
		{
			updateHandler.syncFromLocal(newBootstrap, outdatedResources);
		}
		else
		{
			
			outdatedResources.clear();
			
			TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
			
			try 
			{
				newTypeDefinition.fromBootstrap( new File(newBootstrap) );
			}
			catch( JSONException e ) 
			{
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
			
			List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
			TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem();
			
			// A bootstrap without an update item ends the method before anything is applied, and
			// localPath is kept, because the cleanup block has not been entered.
			if (updateItem == null)
				return;
			
			resources = updateItem.lookup( osType, deviceType, resources );
			for( int i = 0; i < resources.size(); i++ )
			{
				TalrifenUpdateResource resource = resources.get( i );
				File newFile = new File( localPath, resource.getFile() );
				
				// Only files actually delivered are applied. A resource listed in the bootstrap
				// but absent from localPath is skipped without error.
				if( newFile.exists() )
				{
					outdatedResources.add( resource );
				}
			}
			
		}
		
		
		try 
		{
			for( int i = 0; i < outdatedResources.size(); i++ ) 
			{
				TalrifenUpdateResource resource = outdatedResources.get(i);
				try {
					if (resource.isArchived() == true) {
							// Archives are unpacked directly from localPath, with no download
							// step.
							extract2( resourceInfo, resource, localPath );
					} else {
						copy( resourceInfo, resource, localPath );
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
				}
				updateHandler.success(resource);
			}

			
			try {
				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0 ) );

				//	Update of the file name change.
				File bootstrap = new File( newBootstrap );
				if( bootstrap.exists() ) {
					bootstrap.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
				}

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10 ) );

				resourceInfo.buildJavaScript2( new File(localProjectPath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE) );

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30 ) );

				resourceInfo.writeTo( new File(localProjectPath, Constant.RESOURCE_INFO_FILE) );
				
				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60 ) );

				resourceManager.getTypeDefinition().writeTo(new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml"));

				fireUpdateState( new TalrifenUpdateStateEvent( this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100 ) );


			} catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
		} finally {
			// The whole source directory is removed after the attempt, so the caller cannot reuse
			// its contents.
			TalrifenUtils.removeFile(localPath);
			TalrifenUtils.changeFilePermission(localProjectPath);
		}
	}

	/**
	 * Moves one file from path into the resource's target directory inside the project. Theme
	 * resources get an extra directory level named by getFilename; for example, a target path of
	 * themes and a filename of dark put the file under themes/dark in the project. A missing
	 * source file is skipped without error.
	 */
	private void copy(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();

		String targetPath = null;
		
		if( resource.isTheme() )
		{
			targetPath = TalrifenUtils.completePath( localProjectPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()) );
		}
		else
		{
			targetPath = TalrifenUtils.completePath( localProjectPath, resource.getTargetPath() );
		}
		
		File tofile = new File(targetPath, resource.getFile());
		// Both checks run before the directory is created, so a target path such as ../x is
		// rejected before anything is written.
		checkInsideDirectory(localProjectPath, targetPath);
		checkInsideDirectory(targetPath, tofile.getPath());

		TalrifenUtils.createDirectory(targetPath);
		TalrifenUtils.changeFilePermission(targetPath);

		File fromfile = new File(path, resource.getFile());
		if( fromfile.exists() )
			fromfile.renameTo(tofile);
	}

	/**
	 * Uses the same target rules as copy, but the bytes come from the asset archive directory in
	 * the APK. They are streamed through an 8 KB buffer into the target file, replacing any
	 * existing file.
	 */
	private void copyFromAsset(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource) throws IOException {
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();

		AssetManager assetmanager = rm.getAssetManager();

		String targetPath = null;
		
		if( resource.isTheme() )
		{
			targetPath = TalrifenUtils.completePath( localProjectPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()) );
		}
		else
		{
			targetPath = TalrifenUtils.completePath( localProjectPath, resource.getTargetPath() );
		}

		File outfile = new File(TalrifenUtils.completePath(targetPath, resource.getFile()));
		checkInsideDirectory(localProjectPath, targetPath);
		checkInsideDirectory(targetPath, outfile.getPath());

		TalrifenUtils.createDirectory(targetPath);
		TalrifenUtils.changeFilePermission(targetPath);

		InputStream in = assetmanager.open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + resource.getFile());
		FileOutputStream out = new FileOutputStream(outfile);

		int len;
		byte[] buffers = new byte[8192];
		// read returns -1 at the end of the asset, which ends the loop.
		while ((len = in.read(buffers)) > 0) {
			out.write(buffers, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * Unpacks a zip file lying in path into the resource's target directory by streaming its
	 * entries. Each entry name is checked with checkInsideDirectory before anything is written.
	 * Reading from the zip stream returns only the current entry's bytes, so the inner loop stops
	 * at the end of each entry.
	 */
	private void extract(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();

		String targetPath = null;
		
		if( resource.isTheme() )
			targetPath = TalrifenUtils.completePath( localProjectPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()) );
		else
			targetPath = TalrifenUtils.completePath( localProjectPath, resource.getTargetPath() );
		
		checkInsideDirectory(localProjectPath, targetPath);
		TalrifenUtils.createDirectory(targetPath);
		TalrifenUtils.changeFilePermission(targetPath);

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(new File(path, resource.getFile())));
			ZipEntry entry = null;
			for (entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(targetPath, entry.getName());
				checkInsideDirectory(targetPath, file.getPath());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				} else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);

					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						int len = 0;
						byte[] buf = new byte[8192];
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}

					// Bookkeeping for the resource info: for a type resource, entries whose name
					// contains the theme marker are recorded with their size; otherwise a file
					// with the include list name is passed on to be read as a list. Other files
					// are written but not recorded.
					if( resource.isTypeResource() && entry.getName().contains( Constant.THEME_RESOURCE ) )
					{
						resourceInfo.newThemeResourceFile( resource.getFile(), entry.getName(), file.length() );
					}
					else if( file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE) )
					{
						resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
					}

				}
			}
		} finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}


	/**
	 * Unpacks a zip file in path using random access, which supplies the entry count needed for
	 * progress events. Every entry's canonical path must lie strictly below the canonical target
	 * directory, or a SecurityException is thrown; like every other failure, it reaches the caller
	 * wrapped in an IOException.
	 */
	private void extract2(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException
	{
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();

		String targetPath = null;
		
		if( resource.isTheme() )
			targetPath = TalrifenUtils.completePath( localProjectPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()) );
		else
			targetPath = TalrifenUtils.completePath( localProjectPath, resource.getTargetPath() );
		
		checkInsideDirectory(localProjectPath, targetPath);
		TalrifenUtils.createDirectory(targetPath);
		TalrifenUtils.changeFilePermission(targetPath);


		ZipFile zfile = null;
		try {
			zfile = new ZipFile(new File(path, resource.getFile()));
			int csz = 0;
			int fsz = 0;
			int status = 0;
			// Entries per progress event, giving roughly 2 to 20 events per archive. Example: 40
			// entries give fsz 8, so the events at entries 0, 8, 16, 24 and 32 report 0, 20, 40,
			// 60 and 80, and the closing event reports 100.
			int tsz = zfile.size();

			// Number of entries between two progress events
			if (tsz < 10)
				fsz = Math.round(tsz / 2.0F);
			else if (tsz < 50)
				fsz = Math.round(tsz / 5.0F);
			else if (tsz < 100)
				fsz = Math.round(tsz / 10.0F);
			else
				fsz = Math.round(tsz / 20.0F);

			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(targetPath, entry.getName());

				String canonicalPath = file.getCanonicalPath();
				// The separator is appended so that a sibling such as target2 is not accepted for
				// target. This also means an entry that resolves to the target directory itself is
				// rejected.
				String destDirCanonicalPath = new File(targetPath).getCanonicalPath() + File.separator;
				if(canonicalPath.startsWith(destDirCanonicalPath) == false) {
					throw new SecurityException(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
				}
				
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				} else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					OutputStream out = null;
					InputStream in = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(file), 8192);
						in = zfile.getInputStream(entry);
						int len = 0;
						byte[] buf = new byte[8192];
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						if (in != null)
							in.close();
						if (out != null) {
							out.flush();
							out.close();
						}
					}

					// This bookkeeping follows the close of the output stream so that
					// file.length() sees the full size.
					if( resource.isTypeResource() && entry.getName().contains( Constant.THEME_RESOURCE ) )
					{
						resourceInfo.newThemeResourceFile( resource.getFile(), entry.getName(), file.length() );
					}
					else if( file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE) )
					{
						resourceInfo.appendAppFilesFromTextFile( resource.getFile(), file );
					}
				}

				// Progress uses the count before this entry, so it stays below 100 inside the
				// loop, and the check after the loop sends the final 100.
				if (csz % fsz == 0) {
					status = (csz * 100) / tsz;
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, status));
				}
				csz++;
			}
			if (status < 100) {
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			if (zfile != null) {
				zfile.close();
			}
		}
	}

	/**
	 * Streams a zip from the APK's asset archive directory into the target directory, with the
	 * same canonical path check as extract2. A stream gives no entry count up front, so only the 0
	 * and 100 progress events are sent.
	 */
	private void extract3(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource) throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = resourceManager;
		String localProjectPath = rm.getLocalProjectPath();
		rm.getTmpPath();

		AssetManager assetmanager = rm.getAssetManager();

		String targetPath = null;
		
		if( resource.isTheme() )
			targetPath = TalrifenUtils.completePath( localProjectPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()) );
		else
			targetPath = TalrifenUtils.completePath( localProjectPath, resource.getTargetPath() );
		
		checkInsideDirectory(localProjectPath, targetPath);
		TalrifenUtils.createDirectory(targetPath);
		TalrifenUtils.changeFilePermission(targetPath);

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(assetmanager.open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + resource.getFile()));
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));
			ZipEntry entry = null;
			for (entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(targetPath, entry.getName());

				String canonicalPath = file.getCanonicalPath();
				String destDirCanonicalPath = new File(targetPath).getCanonicalPath() + File.separator;

				if(canonicalPath.startsWith(destDirCanonicalPath) == false) {
					throw new SecurityException(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
				}

				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				} else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);

					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						int len = 0;
						byte[] buf = new byte[8192];
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}

					if( resource.isTypeResource() && entry.getName().contains( Constant.THEME_RESOURCE ) )
					{
						resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
					}
					else if( file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE) )
					{
						resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
					}

				}
			}
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}


	/**
	 * Throws an IOException if the given path does not lie within the given base directory.
	 */
	private static void checkInsideDirectory(String basePath, String path) throws IOException {
		// Canonical paths resolve .. segments and symbolic links before comparing. Example: base
		// /data/p and path /data/p/../q become /data/p and /data/q, and /data/q neither equals
		// /data/p nor starts with /data/p/, so it throws; the base itself is allowed.
		String base = new File(basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// A base that already ends in the separator, such as the filesystem root, is used as is,
		// so the prefix does not get a doubled separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside of " + basePath + ": " + path);
		}
	}

	/**
	 * Rewrites the given file, replacing the local path mark with a relative path and dropping empty lines.
	 */
	@SuppressWarnings("unused")
	private void modifyStartupFile(File file) throws IOException {
		// The rewrite goes to a sibling file whose name starts with ~ and only then replaces the
		// original, so a failure while writing leaves the original file intact.
		File tempFile = new File(file.getParent(), "~" + file.getName());
		BufferedReader reader = null;
		PrintWriter writer = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile))));

			String tmp;
			while ((tmp = reader.readLine()) != null) {
				// Blank lines are dropped. Lines holding only whitespace are kept, because only
				// zero length is tested.
				if (tmp == null || tmp.length() <= 0)
					continue;
				if (tmp.indexOf(Constant.LOCAL_PATH_MARK) >= 0) {
					// replaceAll treats the mark as a regular expression, so any regex
					// metacharacters in it carry their pattern meaning.
					tmp = tmp.replaceAll(Constant.LOCAL_PATH_MARK, "./");
				}
				writer.println(tmp);
			}
		} finally {
			if (reader != null)
				reader.close();
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}

		// The original is removed first so the temporary file can take its name.
		TalrifenUtils.removeFile(file);
		tempFile.renameTo(file);
	}

}
