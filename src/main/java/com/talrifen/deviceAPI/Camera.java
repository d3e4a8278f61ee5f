/*
 * Takes a photo with the system camera app and returns it to the script side as a device event.
 * executeCamera checks the method name, registers this object as the main activity's camera
 * delegate, copies the request options into fields, picks an output file and URI for the Android
 * version, and launches the capture intent. The activity hands the result back through
 * onActivityResult, which starts a CameraTask. The task snapshots the fields, rotates and scales
 * the image, saves it under the project's _devicepics_ folder and can copy it into the gallery. It
 * then sends "_oncapture" with the size, alias path and optional Base64 data, or "_onerror" with
 * code 8001, 8002 or 8003.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends TalrifenPlugin implements CameraDelegate {

    private static final String LOG_TAG = "Camera";

    /**
     * These hold the options from the latest setParameters call. They persist between requests and
     * are copied into each CameraTask when a result arrives.
     */
    private int mQuality;
    private int mWidth;
    private int mHeight;
    private String mEncodingType;
    private String mGetType;
    private boolean mUseGallery;
    /**
     * This is where the camera app is told to write the full-size photo. It is set in
     * executeCamera and read later by CameraTask.
     */
    private Uri mImageUri;
    private String mImageFilePath;

    public Camera(String objectId) {
        super(objectId);
    }

    @Override
    public void init(JSONObject paramObject) {
        // Nothing to do yet
    }

    @Override
    public void release(JSONObject paramObject) {
        // Nothing to do yet
    }

    @Override
    public void execute(String method, JSONObject paramObject) {
        TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
        npm.setClazz(getClass());

        // When permissions are missing, the manager requests them, and onPermissionGranted later
        // resumes with executeCamera.
        if (!npm.hasPermissions()) {
            npm.permissionrunUiThread();
        } else {
            executeCamera(paramObject);
        }
    }

    @Override
    public void onPermissionGranted(JSONObject _js) {
        executeCamera(_js);
    }

    private void executeCamera(JSONObject paramObject) {
        if (!isValidMethod(paramObject)) {
            return;
        }

        final TalrifenActivity mainActivity = getApplication().getMainActivity();
        // Must be set before the intent starts, because the activity routes the capture result to
        // this delegate's onActivityResult.
        mainActivity.setCameraDelegate(this);

        setParameters(paramObject);

        /* Initialization */
        Intent intent;
        File photoFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                photoFile = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_DCIM, "jpg");
                mImageFilePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                errorSend("8002", "IO Exception File does not exist");
                return;
            }

            // Continue only if the File was successfully created
            assert photoFile != null;
            mImageUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", photoFile);
        } else {
            // Below Q, the path is built by hand from the current millisecond time. With
            // usegallery, the photo goes straight into public DCIM as <millis>.jpg. Otherwise a
            // tmp_<millis>.jpg goes to the external storage root, or to the app's internal files
            // directory when external storage is not mounted.
            if (mUseGallery) {
                mImageFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + System.currentTimeMillis() + ".jpg";
            } else {
                if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    mImageFilePath = mainActivity.getFilesDir() + "/tmp_" + System.currentTimeMillis() + ".jpg";
                } else {
                    mImageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
                }

            }
            mImageUri = Uri.fromFile(new File(mImageFilePath));
        }

        /* Get Uri */
        intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // The photo does not come back in the result intent. EXTRA_OUTPUT makes the camera write
        // it to mImageUri, and only the result code arrives later through onActivityResult.
        mainActivity.startActivityForResult(intent, Constant.CAMERA_REQUESTCODE);
    }

    /**
     * Only "takePicture" passes. Any other name, or a missing "method" key, makes executeCamera
     * return without sending an error.
     */
    private boolean isValidMethod(JSONObject js) {
        String method;
        try {
            method = js.getString("method");
            return method.equals("takePicture");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * quality, width and height arrive as strings and are parsed with Integer.parseInt. A missing
     * key stops parsing there, so that field and the ones after it keep their values from the
     * previous request.
     */
    private void setParameters(JSONObject paramObject) {
        JSONObject params;
        try {
            params = paramObject.getJSONObject("params");
            mQuality = Integer.parseInt(params.getString("quality"));
            mWidth = Integer.parseInt(params.getString("width"));
            mHeight = Integer.parseInt(params.getString("height"));
            mEncodingType = params.getString("encodingType");
            mGetType = params.getString("gettype");
            mUseGallery = params.getBoolean("usegallery");

        } catch (JSONException e1) {
            Log.e(LOG_TAG, "param parsing error [" + e1.toString() + "]");
            e1.printStackTrace();
        }
    }

    /**
     * Sends "_onerror" for this plugin's object id, with errorcode and errormsg as fields of a
     * JSON string.
     */
    public void errorSend(String errcode, String msg) {
        JSONObject paramsObj = new JSONObject();

        try {
            paramsObj.putOpt("errorcode", errcode);
            paramsObj.putOpt("errormsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getApplication().sendDeviceEvent(getObjectId(), "_onerror", paramsObj.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            new CameraTask(this).execute(data);
        } else if (resultCode == Activity.RESULT_CANCELED) { // Camera 취소하면
            // error send
            errorSend("8001", "Camera Application Cancel");
        }
    }


    /**
     * The task works on copies of the Camera fields taken at construction, so a later request that
     * changes them does not affect an image already in progress. The Camera itself is held weakly
     * and fetched again for the application and for error events.
     */
    private static class CameraTask extends AsyncTask<Intent, Integer, Void> {
        private final WeakReference<Camera> cameraWeakReference;
        private final int m_Quality;
        /**
         * These are not final because imageProcessing swaps them when the photo is rotated.
         */
        private int m_Width;
        private int m_Height;
        private final String m_EncodingType;
        private final String m_GetType;
        private final boolean m_UseGallery;
        private final Uri m_ImageUri;
        private final String m_ImageFilePath;

        /**
         * Static, so every CameraTask shares the last save path and its %USERAPP% alias.
         * fileNameMake sets both before imageProcessing reads them.
         */
        private static String m_strFileName;
        private static String m_AliasImageFullPath;


        private CameraTask(final Camera context) {
            this.cameraWeakReference = new WeakReference<>(context);
            m_Quality = cameraWeakReference.get().mQuality;
            m_Width = cameraWeakReference.get().mWidth;
            m_Height = cameraWeakReference.get().mHeight;
            m_EncodingType = cameraWeakReference.get().mEncodingType;
            m_GetType = cameraWeakReference.get().mGetType;
            m_UseGallery = cameraWeakReference.get().mUseGallery;
            m_ImageUri = cameraWeakReference.get().mImageUri;
            m_ImageFilePath = cameraWeakReference.get().mImageFilePath;
        }

        @Override
        protected Void doInBackground(Intent... data) {
            final TalrifenApplication application = cameraWeakReference.get().getApplication();

            // The intent passed to execute is not used; the image is read back from the file the
            // camera wrote.
            imageProcessing(m_ImageFilePath);
            if (m_UseGallery) {
                galleryAddPic();
            }
            // The capture file is kept only below Q with usegallery, because there it is the
            // gallery copy in public DCIM. In every other case it is a temporary file and is
            // removed; on Q and above, galleryAddPic has already written its own MediaStore copy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && m_UseGallery) {

            } else {
                FileUtils.tempMediaFileDelete(application.getMainActivity(), m_ImageFilePath);
            }

            return null;
        }


        /**
         * Decodes the captured file, applies EXIF rotation and the requested scaling, and saves
         * the result through fileNameMake. It then builds and sends the "_oncapture" event.
         * Decode, memory and JSON-size failures report 8003 and return before sending.
         */
        private void imageProcessing(String imgPath) {
            Bitmap convertedBmp = null;
            Bitmap originalBmp = null;
            boolean needConvert = false;
            boolean blMemoryQuestionMark = false;
            InputStream imageStream;
            int loopCnt;
            final int imgDegree = FileUtils.getExifOrientation(imgPath);
            float scaleWidth, scaleHeight;
            Matrix matrix = new Matrix();

            /* set matrix rotate */ // 회전된 이미지일 경우 넓이와 높이 값 바꾸기.
            if (imgDegree != 0) {
                matrix.setRotate(imgDegree);
                int temp = m_Width;
                m_Width = m_Height;
                m_Height = temp;
                needConvert = true;
            }

            /* Image decode */
            imageStream = FileUtils.getInputStream(imgPath);
            // A null stream means the file could not be opened, and it is reported as 8003 like a
            // memory failure.
            if (imageStream == null) {
                imageProcessingMemoryError();
                return;
            }
            originalBmp = BitmapUtils.decodeStream(imageStream);
            FileUtils.closeInputStream(imageStream);

            // if bitmap size is too big, divide image size
            loopCnt = 1;
            // A null decode is treated as running out of memory. Each retry uses inSampleSize
            // 2^loopCnt, which is 2, 4, 8, then 16; at 4, a 4000x3000 photo decodes as 1000x750.
            // When loopCnt reaches 5 after four failed retries, 8003 is reported.
            while (originalBmp == null) {
                if (loopCnt == 5) {
                    imageProcessingMemoryError();
                    return;
                }
                imageStream = FileUtils.getInputStream(imgPath);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = (int) Math.pow(2.0, (double) loopCnt++);
                originalBmp = BitmapUtils.decodeStream(imageStream, opts);
                FileUtils.closeInputStream(imageStream);
            }

            int width = originalBmp.getWidth();
            int height = originalBmp.getHeight();

            /* Image resizing */
            if (((m_Width > 0 && m_Height > 0) || (m_Width == 0 && m_Height > 0) || (m_Width > 0 && m_Height == 0))) {

                scaleWidth = 1;
                scaleHeight = 1;
                /// width&&height 중에 하나가 input으로 들어 왔을경우
                if (m_Width > 0 && m_Height > 0) {
                    // 일반적인 상황 (input에 width & height값이 둘다 들어왔을 경우)
                    scaleWidth = ((float) m_Width / width);
                    scaleHeight = ((float) m_Height / height);
                } else {
                    // 한 변의 길이값이 0인경우 << 이경우엔 다른 변의 길이값을 그대로 사용해야 하므로,
                    //                           0인 값을 비율 100으로 생각해서 다른 변의 값과 같은 비율로 수축 & 확장이 일어나도록 했다.
                    if (m_Width == 0) {
                        // With one side zero, the aspect ratio is kept. A 4000x3000 decode with
                        // width 0 and height 600 uses 600/3000 = 0.2 on both axes, giving 800x600.
                        scaleWidth = scaleHeight = ((float) m_Height / height);
                    } else { // m_Height == 0 일 경우
                        scaleWidth = scaleHeight = ((float) m_Width / width);
                    }
                }

                // 회전된 이미지의 경우 matrix로 rotate되었기 때문에 input으로 들어오는 width와 height의 값이 바뀌는 형태.
                if (imgDegree != 0) {
                    // The factors were computed against the unrotated bitmap, but postScale
                    // applies after setRotate, along the rotated axes.
                    float temp = scaleWidth;
                    scaleWidth = scaleHeight;
                    scaleHeight = temp;
                }

                Log.i(LOG_TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: " + scaleHeight);

                // scale image
                matrix.postScale(scaleWidth, scaleHeight);

                needConvert = true;
            }

            /* get output image stream */
            if (needConvert) {
                // needConvert is set for any rotation or resize; otherwise the decoded bitmap is
                // saved unchanged.
                convertedBmp = BitmapUtils.createBitmap(originalBmp, matrix);

                loopCnt = 1;
                // This repeats the halving retry of the decode loop, but each downsampled source
                // is transformed and then recycled at once. Four failures set the flag, which
                // leads to 8003.
                while (convertedBmp == null) {
                    if (loopCnt == 5) {
                        blMemoryQuestionMark = true;
                        break;
                    }

                    imageStream = FileUtils.getInputStream(imgPath);

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = (int) Math.pow(2.0, (double) loopCnt++);
                    originalBmp = BitmapUtils.decodeStream(imageStream, opts);
                    FileUtils.closeInputStream(imageStream);

                    if (originalBmp != null) {
                        convertedBmp = BitmapUtils.createBitmap(originalBmp, matrix);
                        originalBmp.recycle();
                        originalBmp = null;
                    }
                }

                if (blMemoryQuestionMark) {
                    imageProcessingMemoryError();
                    return;
                }

                fileNameMake(convertedBmp);

                // The reported size is that of the bitmap actually saved, after rotation and
                // scaling.
                width = convertedBmp.getWidth();
                height = convertedBmp.getHeight();
            } else {
                fileNameMake(originalBmp);
            }

            if (blMemoryQuestionMark) {
                imageProcessingMemoryError();
                originalBmp.recycle();
                return;
            }

            Log.d(LOG_TAG, "output bitmap w: " + width + ", h: " + height + ""); //실제 저장된 이미지 Width,Height 넘어오는 값.

            /* object 만들기 */
            JSONObject params = new JSONObject();
            String js_out = null;

            /* encode saved image file -> Base64 */
            if (!m_GetType.equals("url")) {
                File convertedImgFile = new File(m_strFileName);

                try {
                    byte[] buf = TalrifenUtils.encodeBase64(FileUtils.getBytesFromFile(convertedImgFile));
                    js_out = new String(buf);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    blMemoryQuestionMark = true;
                }
            }

            // Both bitmaps are released before the event is built, since from here on only the
            // width, the height and the saved file are needed.
            if (originalBmp != null) {
                originalBmp.recycle();
            }
            if (convertedBmp != null) {
                convertedBmp.recycle();
            }

            if (blMemoryQuestionMark) {
                imageProcessingMemoryError();
                return;
            }

            try {
                params.put("reason", "0");
                params.put("imagewidth", width);
                params.put("imageheight", height);
                params.put("url", m_AliasImageFullPath);
                if (js_out != null) {
                    params.put("imagedata", js_out);
                }

                // imagefile info
                JSONArray jsonArray = new JSONArray();
                JSONObject obj = new JSONObject();

                // Splits the alias at its last '/'. For example,
                // %USERAPP%_resource_/_devicepics_/<millis>.JPEG gives the filename <millis>.JPEG,
                // and its first nine characters give the path prefix.
                String _fullpath = m_AliasImageFullPath;
                int nPos = _fullpath.lastIndexOf("/");
                String _filename = _fullpath.substring(nPos + 1);
                obj.put("filename", _filename);
                obj.put("fullpath", _fullpath);
                String _path = _fullpath.substring(0, 9); // %USERAPP%
                obj.put("path", _path);
                jsonArray.put(obj);
                params.put("imagefile", jsonArray);
                // imagefile info

                final String jsonString = jsonToString(params);

                // jsonToString returns null when building the string runs out of memory, which a
                // large imagedata can cause.
                if (jsonString == null) {
                    imageProcessingMemoryError();
                    return;
                }

                final TalrifenApplication application = cameraWeakReference.get().getApplication();

                application.sendDeviceEvent(cameraWeakReference.get().getObjectId(), "_oncapture", jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs whether the event was sent or a JSONException was caught, to ask for the
                // freed bitmap and Base64 memory to be collected.
                System.gc();
            }
        }

        /**
         * Turns only an OutOfMemoryError from toString into null for the caller.
         */
        private String jsonToString(JSONObject js) {
            String jsonString;
            try {
                jsonString = js.toString();
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "jsonToString() OOM!");
                return null;
            }

            return jsonString;
        }

        /**
         * Builds <project>/_resource_/_devicepics_/<millis>.JPEG, or .PNG when
         * FileUtils.isJpegType rejects the encoding type, and creates the folder. It saves the
         * bitmap there unless a file with that name already exists. The event reports the
         * %USERAPP% alias of the same path.
         */
        private void fileNameMake(Bitmap bitmap) {
            final TalrifenApplication application = cameraWeakReference.get().getApplication();

            final TalrifenResourceManager resourceManager = application.getResourceManager();
            final boolean jpegType = FileUtils.isJpegType(m_EncodingType);
            String fileName = String.valueOf(System.currentTimeMillis());

            String localProjectPath = resourceManager.getLocalProjectPath();
            m_strFileName = TalrifenUtils.completePath(localProjectPath, "_resource_");
            m_strFileName = TalrifenUtils.completePath(m_strFileName, "_devicepics_");
            TalrifenUtils.createDirectory(m_strFileName);

            if (jpegType) {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, fileName + ".JPEG");
                m_AliasImageFullPath = "%USERAPP%_resource_/_devicepics_/" + fileName + ".JPEG";
            } else {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, fileName + ".PNG");
                m_AliasImageFullPath = "%USERAPP%_resource_/_devicepics_/" + fileName + ".PNG";
            }

            boolean state = filePathCheck(m_strFileName);
            if (state) {
                fileSave(bitmap, jpegType);
            }

            Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_AliasImageFullPath);
        }

        /**
         * A createNewFile that returns false, or any exception while writing, reports 8003. JPEG
         * output uses m_Quality, while PNG is lossless and Android ignores the quality value for
         * it.
         */
        private void fileSave(Bitmap bitmap, boolean jpegType) {
            File fileCacheItem = new File(m_strFileName);

            try {
                if (fileCacheItem.createNewFile()) {
                    // JPEG, PNG 파일 생성
                    OutputStream out = new FileOutputStream(fileCacheItem);

                    if (jpegType) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, m_Quality, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, m_Quality, out);
                    }

                    out.close();
                } else {
                    // 파일 생성 실패 시.
                    imageProcessingMemoryError();
                }
            } catch (Exception e) {
                imageProcessingMemoryError();
                e.printStackTrace();
            }
        }

        // Reports an error and returns false if the target file already exists.
        private boolean filePathCheck(String filepath) {

            File files = new File(filepath);

            // 파일이 이미 있으면...
            if (files.exists() && files.isFile()) {
                // Only an existing regular file blocks the save; a directory with that name passes
                // the check.
                cameraWeakReference.get().errorSend("8002", "IO Exception File does not exist");
                return false;
            }
            return true;
        }

        /**
         * Puts the captured photo in the device gallery. Below Q the file already sits in public
         * DCIM, so a media scan of its path is enough. From Q on, the photo is decoded, rotated
         * upright by its EXIF angle and written as a new JPEG entry through MediaStore.
         */
        private void galleryAddPic() {
            String[] MIME_TYPES = {"image/jpeg", "image/png"};

            if (m_ImageFilePath == null && m_ImageUri == null) {
                return;
            }

            final TalrifenApplication application = cameraWeakReference.get().getApplication();
            Activity activity = application.getMainActivity();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(activity, new String[]{m_ImageUri.getPath()}, MIME_TYPES, null);
            } else { // Scoped Storage 대응
                int exifDegree = FileUtils.getExifOrientation(m_ImageFilePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(m_ImageFilePath, options);

                Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);

                Bitmap exifBit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                ContentValues values = new ContentValues();
                // The gallery entry is named from the current local time in yyyyMMdd_HHmmss form
                // and placed under DCIM.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
                values.put(MediaStore.Images.Media.ORIENTATION, exifDegree);
                // IS_PENDING 1 hides the entry from other apps while it is written. The update
                // after the try block sets it back to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri u = MediaStore.Images.Media.getContentUri("external");
                Uri uri = activity.getContentResolver().insert(u, values);

                try {
                    ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "w", null);
                    if (parcelFileDescriptor == null) {
                        return;
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Compressed at quality 100 through in-memory buffers, then written in one go
                    // to the MediaStore file descriptor.
                    exifBit.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    InputStream inputStream = new ByteArrayInputStream(b);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffers = new byte[bufferSize];

                    int len = 0;
                    while ((len = inputStream.read(buffers)) != -1) {
                        buffer.write(buffers, 0, len);
                    }
                    byte[] bs = buffer.toByteArray();

                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    fileOutputStream.write(bs);

                    fileOutputStream.close();
                    inputStream.close();
                    parcelFileDescriptor.close();
                    activity.getContentResolver().update(uri, values, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                activity.getContentResolver().update(uri, values, null, null);
            }
        }

        /**
         * Every memory and I/O failure in the task sends code 8003 through this one method.
         */
        private void imageProcessingMemoryError() {
            cameraWeakReference.get().errorSend("8003", "IO Exception File Memory Error");
        }
    }
}
