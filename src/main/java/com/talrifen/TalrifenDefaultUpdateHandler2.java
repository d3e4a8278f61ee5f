/*
 * Works out which update resources need downloading by comparing the resource list in a new
 * bootstrap definition with the one recorded in the local archive info. sync fetches the bootstrap
 * over HTTP or HTTPS, keeps a copy in a temporary file in the local project directory and parses
 * the downloaded text, while syncFromLocal parses a bootstrap file already on disk. Both hand the
 * new definition to the resource manager before comparing, append the entries to update to the
 * caller's list and return that same list. Each call is bracketed by SYNCHRONIZE state events with
 * progress 0 and 100, and the 100 event is fired from finally so it also follows a failure.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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
 * 서버에서 받은 bootstrap 정보를 기준으로 Update를 진행하도록 구현되어있습니다.
 */
public class TalrifenDefaultUpdateHandler2 extends TalrifenDefaultUpdateHandler {
    
    /**
     * Tag built from the class's simple name, used only by the engine version log line in sync.
     */
    private static final String LOG_TAG = TalrifenDefaultUpdateHandler2.class.getSimpleName();
    
    /**
     * @see TalrifenUpdateHandler#sync(java.lang.String, java.util.List)
     */
    @Override
    public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
        // Both definitions start empty; currentTypeDefinition is filled only when archive info
        // exists, which is why getUpdateItem() is null-checked before each use below.
        TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
        // At most one of these two connections is opened, chosen by the URL scheme, and the
        // finally block disconnects whichever one is non-null.
        HttpURLConnection connection = null;
        HttpsURLConnection secureConnection = null;
        
        try {
            // Progress 0 marks the start of synchronization; the matching progress 100 event is
            // fired from finally.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
            
            TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
            
            // Without stored archive info there is no current resource list, so each non-engine
            // resource in the new bootstrap is treated as absent from the device.
            if (resourceManager.existArchiveInfo()) {
                currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
            }

            //Version 정보가 있다면. timeout값을 갱신해준다.
            if (currentTypeDefinition.getUpdateItem() != null) {
                //해당 부분에서 OS에 따라 다른 부분을 줄 수 있다.
                if (currentTypeDefinition.getUpdateItem().getUpdateOSs().containsKey("common"))
                {
                    // An update OS entry keyed "common" takes precedence: its timeout is used
                    // instead of the update item's own timeout.
                    TalrifenUpdateOS updateOS =  currentTypeDefinition.getUpdateItem().getUpdateOSs().get("common");
                    // The timeout must be set here, before the connection is opened, because
                    // timeout is read when the connect and read limits are applied.
                    setTimeout(updateOS.getTimeout());
                } else {
                    setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
                }  
            }
            
            URL url = new URL(updateURL);
            
            // The scheme check is case-sensitive; any protocol other than exactly "https" takes
            // the plain HttpURLConnection branch.
            if ("https".equals(url.getProtocol())) {
                secureConnection = (HttpsURLConnection) url.openConnection();

                // timeout holds seconds, so a value of 30 becomes 30000 ms for the connect limit
                // and again for the read limit.
                secureConnection.setConnectTimeout(timeout * 1000);
                secureConnection.setReadTimeout(timeout * 1000);

                // On API levels 16 through 22 the connection is given a socket factory from a
                // TLSv1.2 context; init with three nulls makes it use the default key managers,
                // trust managers and random source.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, null);
                    secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }

                secureConnection.connect();
                
                InputStream input = secureConnection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The project directory is created when missing so the temporary bootstrap copy
                // has somewhere to go.
                File projectDir = new File(resourceManager.getLocalProjectPath());
                
                if (!projectDir.exists()) {
                    TalrifenUtils.createDirectory(projectDir);
                }
                
                File tempBootstrapFile = new File(projectDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
                
                // createNewFile only returns false when the file already exists, and the
                // FileOutputStream below truncates it anyway, so each sync replaces the previous
                // copy.
                tempBootstrapFile.createNewFile();

                FileOutputStream fout = new FileOutputStream(tempBootstrapFile);
                byte[] buff = new byte[8192];
                int readSize = 0;
                int totalReadSize = 0;
                
                // Each chunk goes to both the in-memory buffer, which is parsed, and the temporary
                // file, so the saved copy matches the parsed text byte for byte.
                while ((readSize = input.read(buff)) != -1) {
                    totalReadSize += readSize;
                    bytes.write(buff, 0, readSize);
                    fout.write(buff, 0, readSize);
                }
                
                fout.flush();
                fout.close();
                
                // The body is decoded as UTF-8 only after the stream reaches end of data, so
                // parsing always sees the complete response.
                newTypeDefinition.fromBootstrap(new String(bytes.toByteArray(), "utf-8"));
                secureConnection.disconnect();
                
            } else {
                // Plain-HTTP path: same download, save and parse steps as the HTTPS branch,
                // without any TLS setup.
                connection = (HttpURLConnection) url.openConnection();
                
                connection.setConnectTimeout(timeout * 1000);
                connection.setReadTimeout(timeout * 1000);
                connection.connect();
                
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                File projectDir = new File(resourceManager.getLocalProjectPath());
                
                if (!projectDir.exists()) {
                    TalrifenUtils.createDirectory(projectDir);
                }
                
                File tempBootstrapFile = new File(projectDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
                
                tempBootstrapFile.createNewFile();

                FileOutputStream fout = new FileOutputStream(tempBootstrapFile);
                byte[] buff = new byte[8192];
                int readSize = 0;
                int totalReadSize = 0;
                
                while ((readSize = input.read(buff)) != -1) {
                    totalReadSize += readSize;
                    bytes.write(buff, 0, readSize);
                    fout.write(buff, 0, readSize);
                }
                
                fout.flush();
                fout.close();
                
                newTypeDefinition.fromBootstrap(new String(bytes.toByteArray(), "utf-8"));
                connection.disconnect();
            }


            // The new definition is installed before the comparison, so it is already in place
            // even if a later step throws.
            resourceManager.setTypeDefinition(newTypeDefinition);
            List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
            
            if (currentTypeDefinition.getUpdateItem() != null) {
                // lookup gets the OS type and device type from the update manager along with the
                // list to fill, and its return value replaces the local list.
                currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
            }
            
            List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
            
            if (newTypeDefinition.getUpdateItem() != null) {
                newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
            }
            //bootstrap.xml에서 업데이트 타입이 있으면 타입에 따라서 업데이트를 진행한다.
            TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem();

            // The update type comes only from the new definition and is null when that definition
            // has no update item.
            String _udpatetype = updateItem != null ? updateItem.getUpdatetype() : null;


            Log.d("NexacroDefaultHandler2", "sync :: _updatetype="+_udpatetype);
            //updatetype 이 server인 경우 engine이 아닌 resource는 추가하지 않는다.
            for (int i = 0; i < newResources.size(); i++) {
                TalrifenUpdateResource newResource = newResources.get(i);
                TalrifenUpdateResource currentResource = null;

                for (int j = 0; j < currentResources.size(); j++) {
                    if (newResource.getFile().equals(currentResources.get(j).getFile())) {
                        currentResource = currentResources.get(j);

                        Log.i("NexacroDefaultUpdateHandler2", currentResources.get(j).getFile() + " currentVersion = " + currentResource.getVersion() + " newVersion = " + newResource.getVersion());
                        break;
                    }
                }

                //engine 비교.
                if (newResource.isEngine())
                {
                    //engine인 경우에는 현재 build된 engine과 버전을 비교한다.
                    String pkgName = "";
                    String pkgVersion = "";
                    // Engine entries are checked against the installed app's versionName rather
                    // than against the archive's record; if no context is available, pkgVersion
                    // stays "" when passed to isOutdated.
                    Context context = Talrifen.getInstance().getContext();

                    if (null != context)
                    {
                        pkgName = context.getPackageName();
                        // Looks up the app's own package with no flags; a NameNotFoundException is
                        // caught below.
                        PackageInfo  packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                        pkgVersion = packageInfo.versionName;
                    }
                    Log.d(LOG_TAG , "pkg.Version="+pkgVersion +", newRes.Version="+newResource.getVersion());

                    //engine 비교의 경우 버전을 체크한다.
                    if (isOutdated(pkgVersion, newResource.getVersion()))
                        resources.add(newResource);
                }
                else {
                    //currentRoot에 파일이 존재하지 않는 경우.
                    if (currentResource == null && !_udpatetype.equals("server")) {
                        // A non-engine resource is added when it has no current match or when
                        // isOutdated reports its current version as outdated, and in both cases
                        // only when the update type is not "server". With "server", only engine
                        // resources can be added.
                        resources.add(newResource);
                    } else if (!_udpatetype.equals("server") && isOutdated(currentResource.getVersion(), newResource.getVersion())) {
                        resources.add(newResource);
                    }
                }
            }

            // The update type is recorded on the manager only after the list is built, so a thrown
            // exception leaves the manager's update type unchanged.
            TalrifenUpdateManager.getInstance().setUpdateType(_udpatetype);

            
            // The caller's list is modified in place and returned, so entries it already held stay
            // ahead of the ones added here.
            return resources;
            
        } catch (IOException e) {
            // Every checked failure, whether network, parse, package lookup or TLS setup, is
            // rethrown as TalrifenUpdateException so callers handle a single type.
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
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } finally {
            // Runs on both success and failure, so a connection left open by an exception is still
            // closed.
            if (null != secureConnection) {
                secureConnection.disconnect();
            } else if (null != connection) {
                connection.disconnect();
            }
            
            // The progress 100 event also fires while an exception is being rethrown, so listeners
            // always see synchronization end.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
        }
    }
    
    /**
     * @see TalrifenUpdateHandler#syncFromLocal(java.lang.String, java.util.List)
     */
    @Override
    public List<TalrifenUpdateResource> syncFromLocal(String local, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
        // Local variant: there is no network access and no timeout handling, and the new bootstrap
        // is read from the path given in local.
        TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
        
        try {
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
            
            TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
            
            if (resourceManager.existArchiveInfo()) {
                currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
            }
            
            // The file is parsed directly; no temporary copy is written in this path.
            newTypeDefinition.fromBootstrap(new File(local));
            resourceManager.setTypeDefinition(newTypeDefinition);
            
            List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
            
            if (currentTypeDefinition.getUpdateItem() != null) {
                currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
            }
            
            List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
            
            if (newTypeDefinition.getUpdateItem() != null) {
                newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
            }

            // Unlike sync, there is no engine version check and no update type filter here: each
            // new resource with no current match, or whose current version isOutdated reports as
            // outdated, is added.
            for (int i = 0; i < newResources.size(); i++) {
                TalrifenUpdateResource newResource = newResources.get(i);
                TalrifenUpdateResource currentResource = null;

                for (int j = 0; j < currentResources.size(); j++) {
                    if (newResource.getFile().equals(currentResources.get(j).getFile())) {
                        currentResource = currentResources.get(j);

                        Log.i("NexacroDefaultUpdateHandler2", currentResources.get(j).getFile() + " currentVersion = " + currentResource.getVersion() + " newVersion = " + newResource.getVersion());
                        break;
                    }
                }

                    if (currentResource == null) {
                        resources.add(newResource);
                    } else if (isOutdated(currentResource.getVersion(), newResource.getVersion())) {
                        resources.add(newResource);
                    }
            }
            
            // The update type is not passed to the manager in this path, so the manager's previous
            // value stays unchanged.
            return resources;
            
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
        } finally {
            // As in sync, progress 100 is reported whether the method returns or throws.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
        }
    }
}
