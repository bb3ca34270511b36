// Stand-in for the device's media framework behind android.media.MediaMetadataRetriever (a Robolectric
// shadow, named in robolectric.properties): Robolectric's own knows no file, so this one reads the
// video with OpenCV (FFmpeg): frame count, duration, size, rotation and the first frame. A content URI
// is read through its provider, as the device reads it through the provider's file descriptor.
package shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        if (!"content".equals(uri.getScheme())) {
            path = uri.getPath();
            return;
        }
        File copy = File.createTempFile("retriever", null);
        copy.deleteOnExit();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        path = copy.getPath();
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        VideoCapture cap = new VideoCapture(path);
        try {
            if (!cap.isOpened()) {
                return null;
            }
            double frames = cap.get(Videoio.CAP_PROP_FRAME_COUNT);
            double fps = cap.get(Videoio.CAP_PROP_FPS);
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                    return String.valueOf((int) frames);
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return fps > 0 ? String.valueOf(Math.round(frames * 1000 / fps)) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf((int) cap.get(Videoio.CAP_PROP_FRAME_WIDTH));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf((int) cap.get(Videoio.CAP_PROP_FRAME_HEIGHT));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return String.valueOf((int) cap.get(Videoio.CAP_PROP_ORIENTATION_META));
                default:
                    return null;
            }
        } finally {
            cap.release();
        }
    }

    /**
     * The framework's no-argument getFrameAtTime picks a representative frame anywhere in the
     * video; this one always returns the first frame it reads, or null if none can be read.
     */
    @Implementation
    protected Bitmap getFrameAtTime() {
        VideoCapture cap = new VideoCapture(path);
        Mat frame = new Mat();
        try {
            if (!cap.read(frame)) {
                return null;
            }
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);
            byte[] rgb = new byte[frame.cols() * frame.rows() * 3];
            frame.get(0, 0, rgb);
            int[] argb = new int[frame.cols() * frame.rows()];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0xFF000000 | (rgb[3 * i] & 255) << 16 | (rgb[3 * i + 1] & 255) << 8 | (rgb[3 * i + 2] & 255);
            }
            return Bitmap.createBitmap(argb, frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
        } finally {
            frame.release();
            cap.release();
        }
    }

    /**
     * The framework frees the retriever's native resources here; this body is empty because each
     * call above opens and releases its own VideoCapture.
     */
    @Implementation
    protected void release() {
    }
}
