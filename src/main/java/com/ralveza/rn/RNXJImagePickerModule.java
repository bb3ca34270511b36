/*
 * A React Native native module that lets JavaScript pick images or videos, or capture them with
 * the camera, and returns an array of media description maps. Each entry point stores the options
 * and one reply channel (a callback or a promise) in fields, then starts an activity. The listener
 * registered in the constructor routes the activity result by request code to a handler. The
 * handler builds one map per item and replies through invokeSuccessWithResult or invokeError.
 * Items from the system pickers are first copied into the app cache, so their paths are local
 * files; PictureSelector results use the paths in LocalMedia. A new call overwrites the options
 * and reply channel of any call still waiting for its result.
 */
package com.ralveza.rn;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SdkVersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RNXJImagePickerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNXJImagePicker";
    /**
     * Request codes for the system photo and document pickers; onActivityResult checks them before
     * the PictureSelector request codes.
     */
    private static final int SYSTEM_PICK_IMAGE_REQUEST = 12001;
    private static final int SYSTEM_PICK_VIDEO_REQUEST = 12002;
    /**
     * Media returned by an earlier PictureSelector result when isRecordSelected was true.
     * openVideo passes it back as preselected data, and the remove methods edit it from
     * JavaScript.
     */
    private List<LocalMedia> selectList=new ArrayList<>();
    /**
     * Options of the latest call. The result handlers read it again later, so it has to stay set
     * until the activity result arrives.
     */
    private ReadableMap cameraOptions;
    /**
     * Reply channel for callback-style calls. It is cleared after one use, because a React Native
     * callback can be invoked only once.
     */
    private Callback mPickerCallback;
    /**
     * Reply channel for promise-style calls. The entry points set exactly one of this and
     * mPickerCallback and null the other.
     */
    private Promise mPickerPromise;
    /**
     * Error code passed to Promise.reject for every failure; the message carries the result code.
     */
    private static String SY_SELECT_IMAGE_FAILED_CODE="0";
    private final ReactApplicationContext reactContext;
    @Override
    public String getName() {
        return "RNXJImagePicker";
    }
    public RNXJImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext=reactContext;
        // Field initializers run before the constructor body, so mActivityEventListener is already
        // built when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);

    }

    @ReactMethod
    public void showImagePicker(ReadableMap options,Callback callback){
        // Callback variant of the image picker; nulling the promise makes invokeSuccessWithResult
        // and invokeError reply through the callback.
        cameraOptions=options;
        mPickerPromise=null;
        mPickerCallback=callback;
        openImagePicker();
    }
    @ReactMethod
    public void asyncShowImagePicker(ReadableMap options,Promise promise){
        // Promise variant of the image picker; nulling the callback makes the replies go to the
        // promise.
        cameraOptions=options;
        mPickerCallback=null;
        mPickerPromise=promise;
        openImagePicker();
    }
    @ReactMethod
    public void openCamera(ReadableMap options,Callback callback){
        cameraOptions=options;
        mPickerPromise=null;
        mPickerCallback=callback;
        openCamera();
    }
    @ReactMethod
    public void asyncOpenCamera(ReadableMap options,Promise promise){
        cameraOptions=options;
        mPickerCallback=null;
        mPickerPromise=promise;
        openCamera();
    }

    @ReactMethod
    public void deleteCache() {
        // Delegates cache cleanup to PictureSelector using the current activity.
        PictureFileUtils.deleteAllCacheDirFile(getCurrentActivity());
    }

    @ReactMethod
    public void removePhotoAtIndex(int index){
        // An index at or past the end of the list is ignored.
        if(selectList!=null && selectList.size()>index){
            selectList.remove(index);
        }
    }

    @ReactMethod
    public void removeAllPhoto(){
        if(selectList!=null){
            // After this, selectList stays null until a result with isRecordSelected set stores a
            // new non-empty list.
            selectList=null;
        }
    }

    @ReactMethod
    public void openVideo(ReadableMap options,Callback callback){
        cameraOptions=options;
        mPickerPromise=null;
        mPickerCallback=callback;
        openVideo();
    }

    @ReactMethod
    public void openVideoPicker(ReadableMap options,Callback callback){
        cameraOptions=options;
        mPickerPromise=null;
        mPickerCallback=callback;
        openVideoPicker();
    }
    private void openImagePicker(){
        // On API 33 and above the system photo picker is used; older versions get the document
        // picker, with multi-select only when imageCount is above 1.
        int imageCount = cameraOptions.getInt("imageCount");
        if (Build.VERSION.SDK_INT >= 33) {
            launchSystemImagePhotoPicker(imageCount);
            return;
        }

        launchSystemDocumentPicker("image/*", SYSTEM_PICK_IMAGE_REQUEST, imageCount > 1);
    }
    /**
     * Launches PictureSelector's camera for images; the result returns under CHOOSE_REQUEST, so
     * onGetResult handles it on a worker thread.
     */
    private void openCamera(){
        boolean is_crop = cameraOptions.getBoolean("isCrop");
        int w = cameraOptions.getInt("CropW");
        int h = cameraOptions.getInt("CropH");
        boolean showCropCircle = cameraOptions.getBoolean("showCropCircle");
        boolean showCropFrame = cameraOptions.getBoolean("showCropFrame");
        boolean showGrid = cameraOptions.getBoolean("showCropGrid");
        boolean compress = cameraOptions.getBoolean("compress");
        boolean freeStyleCropEnabled = cameraOptions.getBoolean("freeStyleCropEnabled");
        boolean rotateEnabled = cameraOptions.getBoolean("rotateEnabled");
        boolean scaleEnabled = cameraOptions.getBoolean("scaleEnabled");
        int minimumCompressSize = cameraOptions.getInt("minimumCompressSize");
        int quality = cameraOptions.getInt("quality");
        boolean isWeChatStyle = cameraOptions.getBoolean("isWeChatStyle");
        boolean showSelectedIndex = cameraOptions.getBoolean("showSelectedIndex");
        boolean compressFocusAlpha = cameraOptions.getBoolean("compressFocusAlpha");
        Boolean isQ = SdkVersionUtils.isQ();

        // The image format passed is a mime type on Android Q and above and a bare extension below
        // it.
        PictureSelector.create(getCurrentActivity())
                .openCamera(SelectMimeType.ofImage())
                .setCameraImageFormat(isQ ? "image/png" : ".png")
                .forResultActivity(PictureConfig.CHOOSE_REQUEST);
    }
    /**
     * Records video with PictureSelector's camera; the result returns under REQUEST_CAMERA and
     * goes to onGetVideoResult.
     */
    private void openVideo(){
        int quality = cameraOptions.getInt("quality");
        int MaxSecond = cameraOptions.getInt("MaxSecond");
        int MinSecond = cameraOptions.getInt("MinSecond");
        int recordVideoSecond = cameraOptions.getInt("recordVideoSecond");
        int imageCount = cameraOptions.getInt("imageCount");
        // selectList is handed over as the already-selected data, so media kept from earlier
        // results count toward imageCount.
        PictureSelector.create(getCurrentActivity())
                .openCamera(SelectMimeType.ofVideo())
                .setSelectedData(selectList)
                .setMaxVideoSelectNum(imageCount)
                .setRecordVideoMaxSecond(MaxSecond)
                .setRecordVideoMinSecond(MinSecond)
                .forResultActivity(PictureConfig.REQUEST_CAMERA);
    }
    /**
     * Chooses the video picker in the same way openImagePicker chooses the image picker.
     */
    private void openVideoPicker() {
        int imageCount = cameraOptions.getInt("imageCount");
        if (Build.VERSION.SDK_INT >= 33) {
            launchSystemVideoPhotoPicker(imageCount);
            return;
        }

        launchSystemVideoDocumentPicker(imageCount > 1);
    }
    private void launchSystemVideoPhotoPicker(int imageCount) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            // -1 is Activity.RESULT_OK, so JavaScript receives the string "-1" when there is no
            // current activity.
            invokeError(-1);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        intent.setType("video/*");
        if (imageCount > 1) {
            // The maximum is set only for multi-select and is capped at the platform limit; for
            // example, imageCount 9 allows 9 items unless the limit is lower.
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(imageCount, MediaStore.getPickImagesMaxLimit()));
        }

        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            launchSystemVideoDocumentPicker(imageCount > 1);
            return;
        }

        activity.startActivityForResult(intent, SYSTEM_PICK_VIDEO_REQUEST);
    }
    /**
     * Image counterpart of launchSystemVideoPhotoPicker; if the photo picker is missing it falls
     * back to the document picker with the image request code.
     */
    private void launchSystemImagePhotoPicker(int imageCount) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            invokeError(-1);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (imageCount > 1) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(imageCount, MediaStore.getPickImagesMaxLimit()));
        }

        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            launchSystemDocumentPicker("image/*", SYSTEM_PICK_IMAGE_REQUEST, imageCount > 1);
            return;
        }

        activity.startActivityForResult(intent, SYSTEM_PICK_IMAGE_REQUEST);
    }
    /**
     * The video document picker has no ACTION_GET_CONTENT fallback; if ACTION_OPEN_DOCUMENT does
     * not resolve, the call fails with "-1".
     */
    private void launchSystemVideoDocumentPicker(boolean allowMultiple) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            invokeError(-1);
            return;
        }

        Intent intent = buildOpenDocumentIntent("video/*", allowMultiple);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            invokeError(-1);
            return;
        }

        activity.startActivityForResult(Intent.createChooser(intent, null), SYSTEM_PICK_VIDEO_REQUEST);
    }
    /**
     * Tries ACTION_OPEN_DOCUMENT first and then ACTION_GET_CONTENT, and fails with "-1" when
     * neither resolves. The chooser wrapper keeps the given request code, so the result is routed
     * by that code.
     */
    private void launchSystemDocumentPicker(String mimeType, int requestCode, boolean allowMultiple) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            invokeError(-1);
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        Intent intent = buildOpenDocumentIntent(mimeType, allowMultiple);
        if (intent.resolveActivity(packageManager) == null) {
            intent = buildGetContentIntent(mimeType, allowMultiple);
        }

        if (intent.resolveActivity(packageManager) == null) {
            invokeError(-1);
            return;
        }

        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }
    /**
     * Built like buildOpenDocumentIntent but without the persistable grant flag.
     */
    private Intent buildGetContentIntent(String mimeType, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
    /**
     * The persistable flag requests long-lived grants. takeUriPermission acts only when the
     * returned intent carries this flag.
     */
    private Intent buildOpenDocumentIntent(String mimeType, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }
    /**
     * Items whose copy or decode throws come back null and are dropped, so the array can be
     * shorter than the selection. An empty selection still resolves with an empty array.
     */
    private void onGetDocumentImageResult(Intent data) {
        if (cameraOptions == null) {
            invokeError(-1);
            return;
        }

        WritableArray medias = new WritableNativeArray();
        // Guarded with hasKey, so a missing enableBase64 option means false here.
        boolean enableBase64 = cameraOptions.hasKey("enableBase64") && cameraOptions.getBoolean("enableBase64");
        for (Uri uri : getSelectedUris(data)) {
            WritableMap map = getImageResult(uri, enableBase64);
            if (map != null) {
                medias.pushMap(map);
            }
        }
        invokeSuccessWithResult(medias);
    }
    /**
     * Same flow as onGetDocumentImageResult, but each selected uri is turned into a video map.
     */
    private void onGetDocumentVideoResult(Intent data) {
        if (cameraOptions == null) {
            invokeError(-1);
            return;
        }

        WritableArray medias = new WritableNativeArray();
        for (Uri uri : getSelectedUris(data)) {
            WritableMap map = getVideoResult(uri);
            if (map != null) {
                medias.pushMap(map);
            }
        }
        invokeSuccessWithResult(medias);
    }
    /**
     * Converts a PictureSelector video result into maps. Entries with an empty path are skipped,
     * and duration is changed from milliseconds to seconds (15300 gives 15.3).
     */
    private void onGetVideoResult(Intent data) {
        List<LocalMedia> files = PictureSelector.obtainSelectorList(data);
        if(cameraOptions!=null){
            // A non-empty result replaces selectList when isRecordSelected is true; an empty
            // result leaves the previous list in place.
            boolean isRecordSelected = cameraOptions.getBoolean("isRecordSelected");
            if(!files.isEmpty() && isRecordSelected){
                selectList=files;
            }
            WritableArray medias = new WritableNativeArray();
            for (LocalMedia file:files) {
                if (!TextUtils.isEmpty(file.getPath())){
                    WritableMap map = new WritableNativeMap();
                    //如果是ANDROID Q版以上的手机
                    Boolean isAndroidQ = SdkVersionUtils.isQ();
                    String filePath = file.getPath();
                    // On Android Q and above, getPath() is a content URI, so getRealPath() feeds
                    // "uri", the cover, "fileName" and "size".
                    if(isAndroidQ){
                        filePath = file.getRealPath();
                    }
                    map.putString("uri",filePath);
                    map.putString("coverUri", "file://"+getVideoCover(filePath));
                    map.putString("fileName", new File(filePath).getName());
                    map.putDouble("size", new File(filePath).length());
                    map.putDouble("duration", file.getDuration() / 1000.0);
                    map.putInt("width", file.getWidth());
                    map.putInt("height",file.getHeight());
                    map.putString("type", "video");
                    map.putString("mime", file.getMimeType());
                    medias.pushMap(map);
                }
            }
            invokeSuccessWithResult(medias);

        }
    }
    /**
     * Runs on a worker thread started by the listener. Each item's bounds are decoded, and with
     * enableBase64 the whole file is read and encoded.
     */
    private void onGetResult(Intent data){
        List<LocalMedia> files = PictureSelector.obtainSelectorList(data);
        if(cameraOptions!=null){
            boolean isRecordSelected = cameraOptions.getBoolean("isRecordSelected");
            if(!files.isEmpty() && isRecordSelected){
                selectList=files;
            }
            WritableArray medias = new WritableNativeArray();
            // Unlike the document handlers, this reads enableBase64 without a hasKey check.
            boolean enableBase64 = cameraOptions.getBoolean("enableBase64");
            for (int i = 0; i < files.size(); i++) {
                LocalMedia file = files.get(i);
                WritableMap map = getImageResult(file, enableBase64);
                medias.pushMap(map);
            }
            invokeSuccessWithResult(medias);
        }
    }
    /**
     * Results from the system pickers are matched on their own request codes first and return
     * early, so they never reach the 188/909 branch below. Results for any other request code
     * belong to other components and are ignored. Any result other than RESULT_OK becomes an
     * error. RESULT_CANCELED is 0, which invokeError turns into "取消"; other codes are sent as
     * their decimal string.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, final Intent data) {
            // System picker codes are handled and returned from first, so a non-OK result for them
            // becomes an error here.
            if(requestCode==SYSTEM_PICK_IMAGE_REQUEST){
                if(resultCode==activity.RESULT_OK){
                    onGetDocumentImageResult(data);
                }else{
                    invokeError(resultCode);
                }
                return;
            }
            if(requestCode==SYSTEM_PICK_VIDEO_REQUEST){
                if(resultCode==activity.RESULT_OK){
                    onGetDocumentVideoResult(data);
                }else{
                    invokeError(resultCode);
                }
                return;
            }
            // Any other request code belongs to another component, and the result is left to it.
            if(requestCode!=PictureConfig.CHOOSE_REQUEST && requestCode!=PictureConfig.REQUEST_CAMERA){
                return;
            }

            if(resultCode==activity.RESULT_OK){
                //回调
                if(requestCode==PictureConfig.CHOOSE_REQUEST){
                    // Image results are built off the activity-result thread; the reply is sent
                    // from the worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onGetResult(data);
                        }
                    }).start();
                }
                // Video results are built on the thread that delivered the activity result.
                if(requestCode==PictureConfig.REQUEST_CAMERA){
                    onGetVideoResult(data);
                }

            }else if (resultCode == Activity.RESULT_CANCELED) {
                //取消
                invokeError(resultCode);
            } else {
                //其他错误
                invokeError(resultCode);
            }

        }
    };
    /**
     * Collects the chosen uris, taking persistable permission for all of them first. It then keeps
     * at most imageCount items from ClipData; for example, 12 items with imageCount 9 give the
     * first 9, and imageCount 0 gives none. A single selection may arrive only through getData.
     */
    private List<Uri> getSelectedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }

        takeUriPermission(data);
        ClipData clipData = data.getClipData();
        int maxCount = Integer.MAX_VALUE;
        if (cameraOptions != null && cameraOptions.hasKey("imageCount")) {
            maxCount = cameraOptions.getInt("imageCount");
        }

        if (clipData != null) {
            int count = Math.min(clipData.getItemCount(), maxCount);
            for (int i = 0; i < count; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
    /**
     * Takes persistable grants only when the result carries the persistable flag and at least one
     * of the read or write flags. Only those read and write bits are passed on; for example,
     * READ|PERSISTABLE takes READ.
     */
    private void takeUriPermission(Intent data) {
        if (data == null) {
            return;
        }

        int permissionFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0 || permissionFlags == 0) {
            return;
        }

        // Uses the uncapped, permission-free collector, because getSelectedUris calls this method
        // and would recurse.
        List<Uri> uris = getSelectedUrisWithoutPermission(data);
        for (Uri uri : uris) {
            try {
                reactContext.getContentResolver().takePersistableUriPermission(uri, permissionFlags);
            } catch (SecurityException ex) {
                // Some providers only give temporary URI grants; the file is copied to the cache anyway.
            }
        }
    }
    /**
     * Same collection as getSelectedUris, but without the imageCount cap or any permission call.
     */
    private List<Uri> getSelectedUrisWithoutPermission(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }

        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
    /**
     * Builds an image map from a PictureSelector item. A crop path takes priority over a compress
     * path. Otherwise a compressed item uses its compress path, and an untouched item uses the
     * original path.
     */
    private WritableMap getImageResult(LocalMedia media, Boolean enableBase64){
        WritableMap map = new WritableNativeMap();
        // On Android Q and above, getPath() is a content URI; the file is at getRealPath().
        String originalPath = SdkVersionUtils.isQ() ? media.getRealPath() : media.getPath();
        String imageUrl = originalPath;
        if (media.isCompressed() || (media.isCut())) {
            imageUrl = media.getCompressPath();
        }
        if(media.isCut()){
            imageUrl = media.getCutPath();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds reads only the dimensions, so no pixel memory is
        // allocated. BitmapFactory reports -1 for both sizes when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUrl,options);
        map.putDouble("width",options.outWidth);
        map.putDouble("height",options.outHeight);
        map.putString("type", "image");
        map.putString("uri", imageUrl);
        map.putString("original_uri","file://" + originalPath);                           //添加原始的URi
        map.putInt("size",(int) new File(imageUrl).length());
        if(enableBase64){
            String base64Image = getBase64StringFromFile(imageUrl);
            map.putString("base64", base64Image);
        }
        return map;
    }
    /**
     * Builds an image map from a system picker uri by first copying the content into the cache, so
     * "path" is a plain local file. Any exception is logged and turns into null, which the caller
     * drops.
     */
    private WritableMap getImageResult(Uri uri, Boolean enableBase64) {
        try {
            File copiedFile = copyUriToCache(uri, "image");
            String imageUrl = copiedFile.getAbsolutePath();
            String fileUri = "file://" + imageUrl;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUrl, options);

            WritableMap map = new WritableNativeMap();
            map.putDouble("width", options.outWidth);
            map.putDouble("height", options.outHeight);
            map.putString("type", "image");
            map.putString("uri", fileUri);
            map.putString("path", imageUrl);
            map.putString("original_uri", uri.toString());
            map.putInt("size", (int) copiedFile.length());
            if (enableBase64) {
                map.putString("base64", getBase64StringFromFile(imageUrl));
            }
            Log.d(TAG, "Picked image original=" + uri + " path=" + imageUrl + " uri=" + fileUri);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds a video map from a copy of the picked content; the retriever is released on both the
     * success and the failure path. Width, height and duration fall back to 0 when the metadata is
     * missing.
     */
    private WritableMap getVideoResult(Uri uri) {
        MediaMetadataRetriever retriever = null;
        try {
            File copiedFile = copyUriToCache(uri, "video");
            String videoPath = copiedFile.getAbsolutePath();
            String fileUri = "file://" + videoPath;
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

            WritableMap map = new WritableNativeMap();
            map.putString("uri", fileUri);
            map.putString("path", videoPath);
            map.putString("coverUri", "file://" + getVideoCover(videoPath));
            map.putString("fileName", copiedFile.getName());
            map.putDouble("size", copiedFile.length());
            map.putDouble("duration", extractDuration(retriever));
            map.putInt("width", extractMetadataAsInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            map.putInt("height", extractMetadataAsInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            map.putString("type", "video");
            // The mime type is queried on the original uri, because the cache copy has no
            // provider; video/mp4 is used when the provider gives none.
            map.putString("mime", getMimeType(uri, "video/mp4"));
            retriever.release();
            Log.d(TAG, "Picked video original=" + uri + " path=" + videoPath + " uri=" + fileUri);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            if (retriever != null) {
                try { retriever.release(); } catch (Exception ignored) {}
            }
            return null;
        }
    }
    /**
     * Copies the content into the app cache dir under a fresh name such as image-<uuid>.png, so
     * repeated picks of the same item never collide. Nothing in this class deletes these copies. A
     * null stream from the resolver becomes a FileNotFoundException.
     */
    private File copyUriToCache(Uri uri, String type) throws IOException {
        InputStream inputStream = reactContext.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException("Unable to open selected file");
        }

        String displayName = queryDisplayName(uri);
        String extension = getFileExtension(displayName, uri, type);
        File cacheFile = new File(reactContext.getCacheDir(),
                type + "-" + UUID.randomUUID().toString() + extension);
        OutputStream outputStream = new FileOutputStream(cacheFile);
        byte[] buffer = new byte[8192];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return cacheFile;
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
    /**
     * Returns the provider's display name, or null when the query throws, returns no row or lacks
     * the column.
     */
    private String queryDisplayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = reactContext.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (Exception ignored) {
            // The caller falls back to a mime type based extension.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Takes the extension from the display name's last dot and keeps its case; for example,
     * "clip.final.MOV" gives ".MOV". Without a dotted name the mime type decides: image/webp gives
     * ".webp", video/quicktime gives ".mov", and anything unmatched gives ".mp4" or ".jpg" by
     * type.
     */
    private String getFileExtension(String displayName, Uri uri, String type) {
        if (!TextUtils.isEmpty(displayName) && displayName.contains(".")) {
            return displayName.substring(displayName.lastIndexOf("."));
        }

        String mimeType = getMimeType(uri, type.equals("video") ? "video/mp4" : "image/jpeg");
        if (".png".equalsIgnoreCase(mimeType) || "image/png".equalsIgnoreCase(mimeType)) {
            return ".png";
        }
        if ("image/gif".equalsIgnoreCase(mimeType)) {
            return ".gif";
        }
        if (mimeType.contains("webp")) {
            return ".webp";
        }
        if (mimeType.contains("mp4")) {
            return ".mp4";
        }
        if (mimeType.contains("quicktime")) {
            return ".mov";
        }
        return type.equals("video") ? ".mp4" : ".jpg";
    }
    /**
     * ContentResolver.getType may return null for unknown content; the fallback covers that case
     * and an empty string.
     */
    private String getMimeType(Uri uri, String fallback) {
        String mimeType = reactContext.getContentResolver().getType(uri);
        return TextUtils.isEmpty(mimeType) ? fallback : mimeType;
    }
    /**
     * Returns 0 for missing or non-numeric metadata, so a parse failure never aborts the whole
     * map.
     */
    private int extractMetadataAsInt(MediaMetadataRetriever retriever, int keyCode) {
        try {
            String value = retriever.extractMetadata(keyCode);
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }
    /**
     * The metadata duration is in milliseconds and is returned in seconds; for example, "4500"
     * gives 4.5.
     */
    private double extractDuration(MediaMetadataRetriever retriever) {
        try {
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(value) ? 0 : (Integer.parseInt(value) / 1000.0);
        } catch (Exception ignored) {
            return 0;
        }
    }
    /**
     * Reads the whole file and returns it as a data URL. A read error after opening keeps the
     * bytes read so far. The file is assumed to be PNG only when its path ends in "png" in any
     * case; anything else, such as .gif or .webp, gets the jpeg prefix.
     */
    private String getBase64StringFromFile(String absoluteFilePath) {
        InputStream inputStream = null;

// 读取图片字节数组
        try {
            inputStream = new FileInputStream(new File(absoluteFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[] buffer = new byte[8192];
        int count = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { inputStream.close(); } catch (IOException ignored) {}
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        if ( absoluteFilePath.toLowerCase().endsWith("png")){
            // NO_WRAP leaves out line breaks, so the data URL is a single string.
            return "data:image/png;base64,"+ Base64.encodeToString(byteArray, Base64.NO_WRAP);
        }
        return "data:image/jpeg;base64,"+Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }
    private String getVideoCover(String videoPath) {
        MediaMetadataRetriever mmr = null;
        FileOutputStream fos = null;
        try {
            mmr  = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            Bitmap bitmap = mmr.getFrameAtTime();
            String fileName = "thumb-" + UUID.randomUUID().toString();
            String thumbImage = this.reactContext.getExternalCacheDir().getAbsolutePath() + "/" + fileName + ".jpg";
            fos = new FileOutputStream(new File(thumbImage));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            return thumbImage;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException ignored) {}
            try { if (mmr != null) mmr.release(); } catch (Exception ignored) {}
        }
        return null;
    }
    /**
     * The callback gets (null, medias), so JavaScript tells success from error by whether the
     * first argument is null. The callback is nulled after use because it can fire only once.
     */
    private void invokeSuccessWithResult(WritableArray medias) {
        if (mPickerCallback != null) {
            mPickerCallback.invoke(null, medias);
            mPickerCallback = null;
        } else if (mPickerPromise != null) {
            mPickerPromise.resolve(medias);
        }
    }
    /**
     * The error goes to the callback as its only argument, or to the promise as a rejection with
     * code "0". RESULT_CANCELED is sent as the fixed cancel text, and any other code as its
     * decimal string.
     */
    private void invokeError(int resultCode) {
        String errorMsg = resultCode != Activity.RESULT_CANCELED ? String.valueOf(resultCode) : "取消";//只能是String类型的
        if (mPickerCallback != null) {
            mPickerCallback.invoke(errorMsg);
            mPickerCallback = null;
        } else if (mPickerPromise != null) {
            mPickerPromise.reject(SY_SELECT_IMAGE_FAILED_CODE, errorMsg);
        }
    }
}
