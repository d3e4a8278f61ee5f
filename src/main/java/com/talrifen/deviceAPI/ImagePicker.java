/*
 * Lets the user pick an image from the gallery or take one with the camera. The chosen image is
 * rescaled, rotated and re-encoded into the project's resource folder, and the result is reported
 * as a device event. executeImagePicker stores the size, quality and encoding parameters in
 * fields, creates a temporary camera output file and launches a chooser. The main activity hands
 * the result back through onActivityResult, which passes a snapshot of those fields to an
 * ImagePickerTask. The task decodes the source file, saves a new JPEG or PNG, and sends either
 * _onsuccess with the saved path (plus base64 data unless gettype is "url") or _onerror with a
 * code.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUtils;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.BitmapUtils;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends TalrifenPlugin implements ImagePickerDelegate {

    private static final String LOG_TAG = "ImagePicker";
 
    /**
     * Target size, quality, encoding and result type come from the params of the last open call.
     * ImagePickerTask copies them when it is created, so a later call does not change a task that
     * is already running.
     */
    private int mWidth;
    private int mHeight;
    private int mQuality;
    private String mEncodingType;
    private String mGetType;
    /**
     * Absolute path of the temporary camera output file. It is empty when that file could not be
     * created, and then only the gallery picker is offered.
     */
    private String mCameraImageFullPath = "";

    public ImagePicker(String objectId) {
        super(objectId);
    }

    @Override
    public void init(JSONObject paramObject) {
    }

    @Override
    public void release(JSONObject paramObject) {
    }

    @Override
    public void execute(String method, JSONObject paramObject) {
    	// If permissions are missing, only the permission manager's request is started here. The
    	// picker runs only when hasPermissions is already true.
    	TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
    	npm.setClazz(this.getClass());
    	if(!npm.hasPermissions()) {
    		npm.permissionrunUiThread();
		} else {
			executeImagePicker(paramObject);
		}
    }
    
    private void executeImagePicker(JSONObject paramObject) {
    	
    	// Only method "open" is handled; any other value or a missing key returns with no event
    	// sent.
    	if(!isValidMethod(paramObject)) {
    		return;
    	}
    	
        TalrifenActivity mainActivity = getApplication().getMainActivity();
        // Registers this object so the main activity can route the picker result to
        // onActivityResult.
        mainActivity.setImagePickerDelegate(this);

        Intent getContentIntent = new Intent(Intent.ACTION_PICK);
        getContentIntent.setType("image/*");

        String[] mimetypes = {"image/jpeg", "image/png"};
        getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        // Must run before createMediaFile, which uses mEncodingType for the file. A JSONException
        // stops parsing at the failing key and leaves the remaining fields at their previous
        // values.
        setParameters(paramObject);

        File photo = null;
        try {
            photo = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_PICTURES, mEncodingType);
            mCameraImageFullPath = photo.getAbsolutePath();
        } catch (IOException e) {
            mCameraImageFullPath = "";
            mainActivity.startActivityForResult(getContentIntent, Constant.IMAGEPICKER_REQUESTCODE);
            return;
        }

        Uri imageFileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            assert photo != null;
            imageFileUri = androidx.core.content.FileProvider.getUriForFile(mainActivity,
                    mainActivity.getPackageName() + ".fileprovider", photo);
        } else {
            imageFileUri = Uri.fromFile(photo);
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

        // The chooser lists gallery apps from EXTRA_INTENT and adds the camera capture intent as
        // an initial option. Both return to IMAGEPICKER_REQUESTCODE.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);

        Intent [] intentArray =  {takePictureIntent};
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        mainActivity.startActivityForResult(chooserIntent, Constant.IMAGEPICKER_REQUESTCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called before resultCode is checked, so the temporary camera file is handled on cancel
        // as well as on success.
        FileUtils.tempMediaFileDeleteIfZeroSize(getApplication().getMainActivity(), mCameraImageFullPath);

        if (resultCode == Activity.RESULT_OK) {
            // The task copies the current fields in its constructor, so it must be created here,
            // before any new open call changes them.
            new ImagePickerTask(this).execute(data);
        } else {
            // Any non-OK result, including a cancel, is reported as error 1301.
            errorSend("1301", "Image Picker Application Cancel");
        }
    }
    
    private boolean isValidMethod(JSONObject paramObject) {
    	try {
    		String method = paramObject.getString("method");
    		if(method.equals("open")) return true;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
			e.printStackTrace();
		}
    	return false;
    }
    
    private void setParameters(JSONObject paramObject) {
    	try {
			JSONObject params = paramObject.getJSONObject("params");
	        mQuality = Integer.parseInt(params.getString("quality"));
	        mWidth = Integer.parseInt(params.getString("width"));
	        mHeight = Integer.parseInt(params.getString("height"));
	        mEncodingType = params.getString("encodingType");
	        mGetType = params.getString("gettype");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Sends _onerror to this plugin object with errorcode and errormsg. The background task also
     * reaches it through its weak reference.
     */
    public void errorSend(String errcode, String msg) {

        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.putOpt("errorcode", errcode);
            paramsObj.putOpt("errormsg", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        getApplication().sendDeviceEvent(this.getObjectId(), "_onerror", paramsObj.toString());
       
    }

    /**
     * Processes one picked image off the UI thread and holds the plugin only weakly. Width and
     * height are not final because imageProcessing swaps them for rotated images.
     */
    private static class ImagePickerTask extends AsyncTask<Intent, Integer, Void>  {

        private final WeakReference<ImagePicker> imagePickerWeakReference;
        private final String m_strCameraImageFullPath;
        private final String m_strGetType;
        private final String m_strEncodingType;
        private int m_nWidth;
        private int m_nHeight;
        private final int m_nQuality;
        private String m_strFileName;
        private String m_strSaveImage;

        ImagePickerTask(ImagePicker context) {
        	imagePickerWeakReference = new WeakReference<>(context);         
        	m_nWidth = imagePickerWeakReference.get().mWidth;
        	m_nHeight = imagePickerWeakReference.get().mHeight;
        	m_nQuality = imagePickerWeakReference.get().mQuality;
        	m_strGetType = imagePickerWeakReference.get().mGetType;
        	m_strEncodingType = imagePickerWeakReference.get().mEncodingType;
        	m_strCameraImageFullPath = imagePickerWeakReference.get().mCameraImageFullPath;

        }

        @Override
        protected Void doInBackground(Intent... pParam) {
            Uri mLastSelectedUri = null;
            String oriFilePath ;
            TalrifenApplication application = imagePickerWeakReference.get().getApplication();

            // A non-empty camera output file means the photo came from the camera. Otherwise the
            // URI in the result intent is resolved to a file path.
            if (isCameraResult()) {
                oriFilePath = m_strCameraImageFullPath;
            } else {
                mLastSelectedUri = pParam[0].getData();
                oriFilePath = getFileNameByUri(mLastSelectedUri, application);
            }

            imageProcessing(oriFilePath);

            // The source file is deleted afterwards when it is a camera capture or a MediaStore
            // copy made for a photos-provider URI. Gallery files that were picked directly are
            // left in place.
            if ((mLastSelectedUri != null && isGooglePhotosUri(mLastSelectedUri)) || isCameraResult()) {
                FileUtils.tempMediaFileDelete(application.getMainActivity(), oriFilePath);
            }

            return null;
        }

        /**
         * Decodes the image at imgPath, applies the EXIF rotation and requested scaling, saves the
         * result via fileNameMake, then builds and sends the success event. Each memory or IO
         * failure path here sends 1303 and returns before any success event.
         */
        private void imageProcessing(String imgPath) {
            Bitmap origBm = null;
            Bitmap newBm = null;
            boolean process = false;
            boolean error = false;
            int imgDegree = FileUtils.getExifOrientation(imgPath);

            Matrix matrix = new Matrix();

            // For any nonzero EXIF angle the requested width and height are swapped. process is
            // also set, so a new bitmap is built even when no scaling is asked for.
            if (0 != imgDegree) {
                matrix.setRotate(imgDegree);

                int temp = m_nWidth;
                m_nWidth = m_nHeight;
                m_nHeight = temp;

                process = true;
            }

            InputStream is = FileUtils.getInputStream(imgPath);
            if(is == null) {
                imageProcessingMemoryError();
                return;
            }
            origBm = BitmapUtils.decodeStream(is);
            FileUtils.closeInputStream(is);

            // A null decode is retried with inSampleSize 2, 4, 8 and 16. After those four retries
            // powercount is 5 and error 1303 is sent.
            int powercount = 1;
            while (origBm == null) {
                if (powercount == 5) {
                	imageProcessingMemoryError();
                    return;
                }

                is = FileUtils.getInputStream(imgPath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = (int) Math.pow(2, powercount++);

                origBm = BitmapUtils.decodeStream(is, options);
                FileUtils.closeInputStream(is);
            }

            int oWidth = origBm.getWidth();
            int oHeight = origBm.getHeight();


            // Scaling happens when at least one target dimension is positive and neither is
            // negative. A 0 dimension follows the other one's factor, and 0x0 keeps the original
            // size.
            if ((m_nWidth > 0 && m_nHeight > 0) || (m_nWidth == 0 && m_nHeight > 0) || (m_nWidth > 0 && m_nHeight == 0)) {

                float scaleWidth = 1.f;
                float scaleHeight = 1.f;

                if (m_nWidth > 0 && m_nHeight > 0) {
                    // With both dimensions given, the axes scale independently, so the aspect
                    // ratio can change.
                    scaleWidth = ((float) m_nWidth / oWidth);
                    scaleHeight = ((float) m_nHeight / oHeight);

                } else if (m_nWidth == 0) {
                    scaleHeight = ((float) m_nHeight / oHeight);
                    scaleWidth = scaleHeight;
                } else {
                    // Width-only case: a 4000x3000 source with width 1000 gives 0.25 on both axes,
                    // so the output is 1000x750.
                    scaleWidth = ((float) m_nWidth / oWidth);
                    scaleHeight = scaleWidth;
                }

                // The matrix scales after it rotates, so factors computed against the unrotated
                // bitmap are swapped to act on the rotated axes. Example: a stored 4000x3000 image
                // at 90° with 600x800 requested becomes 800x600, both factors are 0.2, and the
                // result is 600x800.
                if (imgDegree != 0) {
                    float temp = scaleWidth;
                    scaleWidth = scaleHeight;
                    scaleHeight = temp;
                }

                Log.i(LOG_TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: " + scaleHeight);
                matrix.postScale(scaleWidth, scaleHeight);

                process = true;
            }

            if (process) {
                // If createBitmap returns null, the file is decoded again at 2x to 16x subsampling
                // and the same matrix is applied. The factors stay absolute, so the output shrinks
                // by the same subsampling factor.
                newBm = BitmapUtils.createBitmap(origBm, matrix);

                powercount = 1;

                while (null == newBm) {
                    if (powercount == 5) {
                        error = true;
                        break;
                    }

                    is = FileUtils.getInputStream(imgPath);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = (int) Math.pow(2, powercount++);

                    origBm = BitmapUtils.decodeStream(is, options);
                    FileUtils.closeInputStream(is);

                    if (origBm != null) {
                        newBm = BitmapUtils.createBitmap(origBm, matrix);
                        // The subsampled source is released at once and origBm is set to null, so
                        // the cleanup below skips it.
                        origBm.recycle();
                        origBm = null;
                    }
                }

                if (error) {
                	imageProcessingMemoryError();
                    return;
                }

                // fileNameMake writes the bitmap to disk and sets m_strFileName and
                // m_strSaveImage, which the code below uses.
                fileNameMake(newBm);

                oWidth = newBm.getWidth();
                oHeight = newBm.getHeight();

            }
            else {
                fileNameMake(origBm);
            }
            
            Log.d(LOG_TAG, "output bitmap w: " + oWidth + ", h: " + oHeight + "");

            JSONObject params = new JSONObject();

            String js_out = null;

            // Unless gettype is "url", the saved file is read back and base64-encoded into
            // imagedata. OutOfMemoryError is caught together with exceptions and turns into error
            // 1303.
            if (false == m_strGetType.equals("url")) {

                File convertedImgFile = new File(m_strFileName);
                try {
					byte[] buf = TalrifenUtils.encodeBase64(FileUtils.getBytesFromFile(convertedImgFile));
					js_out = new String(buf);
				} catch (OutOfMemoryError | Exception e) {
					e.printStackTrace();
					error = true;
				} 

            }

            if (null != origBm) {
                origBm.recycle();
            }

            if (null != newBm) {
                newBm.recycle();
            }

            if (error) {
            	imageProcessingMemoryError();
                return;
            }

            try {
                // url is the app-relative path that starts with %USERAPP%, not the absolute file
                // path.
                params.put("url", m_strSaveImage);

                if (js_out != null) {
                    params.put("imagedata", js_out);
                }

                JSONArray jsonArray = new JSONArray();
                JSONObject obj = new JSONObject();
                
                String _fullpath = m_strSaveImage;
                int nPos = _fullpath.lastIndexOf("/");
                String _filename = _fullpath.substring(nPos + 1);
                obj.put("filename", _filename);

                obj.put("fullpath", _fullpath);
                
                // The first 9 characters are exactly the "%USERAPP%" prefix that fileNameMake
                // sets, so path always holds that token.
                String _path = _fullpath.substring(0, 9);
                obj.put("path", _path);

                jsonArray.put(obj);

                params.put("imagefile", jsonArray);
                // A null result from jsonToString is reported as 1303 and no success event is
                // sent.
                String jsonString = jsonToString(params);
                
                if(jsonString == null) {
                	imageProcessingMemoryError();
                	return;
                }
                
                TalrifenApplication application = imagePickerWeakReference.get().getApplication();
                application.sendDeviceEvent(imagePickerWeakReference.get().getObjectId(), "_onsuccess", jsonString);
                
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after a JSONException alike, as a hint to collect the
                // large strings and bitmaps.
                System.gc();
            }
        }

        /**
         * Maps a picked URI to a local path. For the photos-provider authority, the image is first
         * copied into the MediaStore and that new URI is queried instead. content URIs are
         * resolved through the MediaStore DATA column, and file URIs yield only their last path
         * segment. Other schemes give "unknown_<segment>", and an empty cursor leaves "unknown".
         */
        private static String getFileNameByUri(Uri uri, TalrifenApplication application) {
            String fileName = "unknown";
            Uri filePathUri = uri;
            if ("content".equalsIgnoreCase(uri.getScheme()) && isGooglePhotosUri(uri)) {
                String _url = getDataColumnWithAuthority(uri, application);
                filePathUri = Uri.parse(_url);
            }

            if (uri.getScheme().compareTo("content") == 0) {
                Activity mainActivity = application.getMainActivity();
                Cursor cursor = mainActivity.getContentResolver().query(filePathUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    fileName = cursor.getString(column_index);
                }
            } else if (uri.getScheme().compareTo("file") == 0) {
                fileName = filePathUri.getLastPathSegment();
            } else {
                fileName = fileName + "_" + filePathUri.getLastPathSegment();
            }
            Log.i(LOG_TAG, "URI path: " + uri.toString() + " Real path: " + fileName);
            return fileName;
        }

        /**
         * Matches on authority only. URIs from this provider are copied into the MediaStore before
         * they are read.
         */
        private static boolean isGooglePhotosUri(Uri uri) {
            return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
        }

        private void imageProcessingMemoryError() {
            imagePickerWeakReference.get().errorSend("1303", "IO Exception File Memory Error");
        }

        /**
         * Builds <project>/_resource_/_devicepics_/<millis>.JPEG or .PNG, creating the directory,
         * plus the matching %USERAPP% path returned in the event. The name is the current time in
         * milliseconds, so a second save in the same millisecond finds an existing file.
         */
        private void fileNameMake(Bitmap bitmap) {
            TalrifenApplication application = imagePickerWeakReference.get().getApplication();
            TalrifenResourceManager resourceManager = application.getResourceManager();
            boolean isJpeg = FileUtils.isJpegType(m_strEncodingType);
            String fileName = String.valueOf(System.currentTimeMillis());
            String localProjectPath = resourceManager.getLocalProjectPath();

            m_strFileName = TalrifenUtils.completePath(localProjectPath, "_resource_");
            m_strFileName = TalrifenUtils.completePath(m_strFileName, "_devicepics_");

            TalrifenUtils.createDirectory(m_strFileName);

            if (isJpeg) {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, (fileName + ".JPEG"));
                m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + fileName + ".JPEG";
            } else {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, (fileName + ".PNG"));
                m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + fileName + ".PNG";
            }

            // If a file already exists at the path, error 1302 is sent and nothing is written, but
            // imageProcessing still continues.
            boolean state = filePathCheck(m_strFileName);

            if (state) {
                fileSave(bitmap, isJpeg);
            }

            Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_strSaveImage);
        }

        private void fileSave(Bitmap bitmap, boolean isJpeg) {

            File fileCacheItem = new File(m_strFileName);

            try {
                // A false result from createNewFile, or any exception while writing, sends 1303.
                // Neither case is returned to the caller.
                if (fileCacheItem.createNewFile()) {
                    OutputStream out = new FileOutputStream(fileCacheItem);

                    if (isJpeg) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, m_nQuality, out);
                    } else {
                        // PNG is lossless, so Bitmap.compress ignores the quality value for it.
                        bitmap.compress(Bitmap.CompressFormat.PNG, m_nQuality, out);
                    }
                    out.close();
                } else {
					imageProcessingMemoryError();
                }
            } catch (Exception e) {
				imageProcessingMemoryError();
                e.printStackTrace();
            }
        }

        private boolean filePathCheck(String filepath) {
            File files = new File(filepath);
            if (files.exists()) {
                if (files.isFile()) {
                    imagePickerWeakReference.get().errorSend("1302", "IO Exception File does not exist");
                    return false;
                }
            }
            return true;
        }

        /**
         * Decodes the provider's image, inserts it into the MediaStore via getImageUri and returns
         * the new URI as a string. Returns null when the URI has no authority.
         */
        private static String getDataColumnWithAuthority(Uri uri, TalrifenApplication application) {
            InputStream is = null;

            if (uri.getAuthority() != null) {
                try {
                    Activity mainActivity = application.getMainActivity();
                    is = mainActivity.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap bmp = BitmapFactory.decodeStream(is);
                String imageUri = getImageUri(bmp, application).toString();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bmp.recycle();
                return imageUri;
            }
            return null;
        }

        /**
         * Inserts the bitmap as a new gallery image titled "Title" and returns its URI. The bitmap
         * is recycled here, so callers must not draw from it afterwards.
         */
        private static Uri getImageUri(Bitmap inImage, TalrifenApplication application) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            Activity mainActivity = application.getMainActivity();
            String path = MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), inImage, "Title", null);
            inImage.recycle();
            try {
                bytes.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Uri.parse(path);
        }

        private String jsonToString(JSONObject jsonObj) {
        	try {
            return jsonObj.toString();
	        } catch(OutOfMemoryError e) {
	        	// 이미지가 너무 큰 경우, OutOfMemoryError 발생할 수 있음.
	        	Log.e(LOG_TAG, "jsonToString() OOM!");
	        	return null;
	        }
        }

        /**
         * A camera result is recognised only by the temporary file existing with a non-zero size,
         * so this depends on the camera having written into that file.
         */
        private boolean isCameraResult() {
            File file = new File(m_strCameraImageFullPath);
            return file.exists() && file.length() > 0;
        }
    }
}
