// Host stand-in for the phone's media side, which is device and system apps, not app code:
// - the system photo picker / documents app: an activity that answers ACTION_PICK_IMAGES and
//   ACTION_OPEN_DOCUMENT, and a content provider that serves the picked files (name, size, type);
// - the camera behind PictureSelector: the library's own screen and the camera cannot run here, so
//   capture(path) stores the file as the camera would (app's Pictures or Movies folder) and returns
//   it the way the library does (LocalMedia.generateLocalMedia, PictureSelector.putIntentResult):
//   from Android Q on, the library's camera output is a MediaStore content URI, served by
//   CameraStore below (its _data column is the file);
// - an H.264 encoder in the codec list (Robolectric's pass-through codec: it hands each frame on
//   unencoded, so the muxer file holds raw YUV frames, not an H.264 track).
// Results go back through MainActivity's onActivityResult to the waiting request.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ReadableArray;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.ralveza.rn.start.Session;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Media {
    static final String AUTHORITY = "com.android.providers.media.photopicker";
    static final String ENCODER = "c2.android.avc.encoder";

    public static void install(Application app) {
        ComponentName picker = new ComponentName("com.android.providers.media.module",
                "com.android.providers.media.photopicker.PhotoPickerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        for (String action : new String[]{MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_OPEN_DOCUMENT}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                filter.addDataType("image/*");
                filter.addDataType("video/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        }
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        Robolectric.setupContentProvider(CameraStore.class, MediaStore.AUTHORITY);

        // The phone has been up a while: PictureSelector takes a tap within 600 ms of uptime 0 for a
        // double click and ignores it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        int frameBytes = 1920 * 1088 * 3 / 2;
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER)
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build()).build());
        ShadowMediaCodec.CodecConfig passThrough =
                new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(ENCODER, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    /** The user picks these files in the open photo picker or documents app. */
    public static void pick(ReadableArray paths) {
        Intent data = new Intent();
        for (int i = 0; i < paths.size(); i++) {
            Uri uri = Uri.parse("content://" + AUTHORITY + new File(paths.getString(i)).getAbsolutePath());
            if (i == 0) {
                data.setData(uri);
                data.setClipData(new ClipData(null, new String[]{type(uri)}, new ClipData.Item(uri)));
            } else {
                data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        answer(Activity.RESULT_OK, data);
    }

    /** The camera records this photo or video; PictureSelector hands it back. */
    public static void capture(String path) throws IOException {
        File source = new File(path);
        Activity activity = Session.current().activity();
        String folder = type(Uri.fromFile(source)).startsWith("video") ? Environment.DIRECTORY_MOVIES
                : Environment.DIRECTORY_PICTURES;
        File dir = activity.getExternalFilesDir(folder);
        dir.mkdirs();
        File captured = new File(dir, "CAMERA_" + System.currentTimeMillis() + "_" + source.getName());
        Files.copy(source.toPath(), captured.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String cameraPath = captured.getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CameraStore.files.add(captured);
            cameraPath = (folder.equals(Environment.DIRECTORY_MOVIES) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI) + "/" + CameraStore.files.size();
        }
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(LocalMedia.generateLocalMedia(activity, cameraPath));
        answer(Activity.RESULT_OK, PictureSelector.putIntentResult(result));
    }

    /** The user backs out of the open picker or camera. */
    public static void cancel() {
        answer(Activity.RESULT_CANCELED, null);
    }

    private static void answer(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(Session.current().activity());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("no picker or camera is open");
        }
        activity.receiveResult(request.intent, resultCode, data);
    }

    static String type(Uri uri) {
        String name = uri.getPath().toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mov")) return "video/quicktime";
        return "image/jpeg";
    }

    /** MediaStore's provider for the camera's files: content://media/external/{images|video}/media/<n>. */
    public static class CameraStore extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        private static File file(Uri uri) {
            String id = uri.getLastPathSegment();
            int n = id != null && id.matches("\\d+") ? Integer.parseInt(id) : 0;
            return n > 0 && n <= files.size() ? files.get(n - 1) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = file(uri);
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (file != null) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].equals(MediaStore.MediaColumns.DATA)) row[i] = file.getAbsolutePath();
                    if (columns[i].equals(MediaStore.MediaColumns.DISPLAY_NAME)) row[i] = file.getName();
                    if (columns[i].equals(MediaStore.MediaColumns.SIZE)) row[i] = file.length();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            File file = file(uri);
            return file == null ? null : type(Uri.fromFile(file));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The picker's provider: content://AUTHORITY/<absolute path>. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type(uri);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
