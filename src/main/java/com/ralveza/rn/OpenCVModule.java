/*
 * A React Native native module that tracks a box through a video with OpenCV's CSRT tracker, draws
 * the tracked box, its path and a 100-pixel chart of its vertical position under each frame, and
 * encodes the result to MP4 with the nested MediaCodec/MediaMuxer encoder. setBoundingBox must be
 * called before processVideo, because the box it stores in the shared bbox field seeds the
 * tracker. getFirstFrame and processVideo run on their own threads and answer through callbacks,
 * while encodeImagesToVideo runs on the caller's thread. The module also saves a video's first
 * frame as a JPEG, turns a list of images into a video with the same encoder, and compresses video
 * through FFmpeg, sending progress as device events.
 */
package com.ralveza.rn;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.tracking.TrackerCSRT;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public class OpenCVModule extends ReactContextBaseJavaModule {
    private static final String TAG = "VideoEncoderModule";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Bit rate in bits per second, applied to every encoder built by HardwareVideoEncoder.
     */
    private static final int BIT_RATE = 4_000_000;
    /**
     * Fallback frame rate when no usable rate comes from the source, and the fixed rate for
     * encodeImagesToVideo.
     */
    private static final int FRAME_RATE = 30;
    /**
     * MediaFormat reads the key-frame interval in seconds, so a sync frame is requested about
     * every 10 seconds of output.
     */
    private static final int IFRAME_INTERVAL = 10;
    /**
     * A 10 ms wait shared by every dequeueInputBuffer and dequeueOutputBuffer call.
     */
    private static final long ENCODER_TIMEOUT_US = 10_000L;
    /**
     * processVideo sends a progress event on every 8th processed frame, plus the cases listed at
     * its progress check.
     */
    private static final int PROGRESS_FRAME_INTERVAL = 8;
    /**
     * Null until setBoundingBox runs, and processVideo fails with "Bounding box is not set" until
     * then. It is read on processVideo's worker thread and only copied there, so tracking never
     * changes it.
     */
    private Rect bbox;

    OpenCVModule(ReactApplicationContext context) {
        super(context);
    }
    /**
     * Emits through RCTDeviceEventEmitter, which JavaScript reaches through a device event
     * listener registered under the same event name.
     */
    private void sendEvent(ReactApplicationContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    @ReactMethod
    public void setBoundingBox(int x, int y, int width, int height) {
        // Each call replaces the previous box. Coordinates are pixels of the video's first decoded
        // frame, because that is the frame the tracker is initialised on.
        bbox = new Rect(x, y, width, height);
    }
    /**
     * Returns the rotation in degrees from the container metadata, or 0 when the tag is missing or
     * any step throws, including a non-numeric value.
     */
    private int getVideoRotation(String videoPath) {
        int rotation = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            if (rotationStr != null) {
                rotation = Integer.parseInt(rotationStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }
    /**
     * Rotates in place and returns the same Mat. For 90, a transpose followed by a flip around the
     * vertical axis turns the frame clockwise. For 270, the flip is around the horizontal axis
     * instead, which turns it counter-clockwise. Any other value leaves the frame untouched.
     */
    private Mat rotateFrame(Mat frame, int rotation) {
        if (rotation == 90) {
            Core.transpose(frame, frame);
            Core.flip(frame, frame, 1);
        } else if (rotation == 180) {
            Core.flip(frame, frame, -1);
        } else if (rotation == 270) {
            Core.transpose(frame, frame);
            Core.flip(frame, frame, 0);
        }
        return frame;
    }

    /**
     * Returns the container's frame count, or -1 when the tag is missing or reading fails. Callers
     * treat any value of 0 or less as unknown.
     */
    private int getTotalFrames(String videoPath) {

        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

            String frames = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
            );

            if (frames == null) {
                Log.e("OpenCVModule", "Failed to retrieve frame count metadata.");
            }

            if (frames != null) {
                // The value is parsed as a float and truncated, so "300" and "300.0" both give
                // 300.
                return (int) Float.parseFloat(frames);
            }

        } catch (Exception e) {
            Log.e("OpenCVModule", "Error getting total frames: " + e.getMessage(), e);
        } finally {
            // Released in finally, so the retriever is freed on the return inside try and on
            // exceptions alike.
            if (retriever != null) {
                try { retriever.release(); } catch (Exception ignored) {}
            }
        }

        return -1;
    }

    /**
     * Converts the millisecond duration tag to seconds, for example "10500" to 10.5. Returns 0
     * when the tag is missing, empty or unreadable.
     */
    private double getVideoDurationSeconds(String videoPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && !duration.isEmpty()) {
                double durationMs = Double.parseDouble(duration);
                return durationMs / 1000.0;
            }
        } catch (Exception e) {
            Log.e("OpenCVModule", "Error getting video duration: " + e.getMessage(), e);
        } finally {
            if (retriever != null) {
                try { retriever.release(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Accepts only finite rates above 0 and up to 240 fps. This filters out the 0 or huge values
     * that capture properties and metadata can report.
     */
    private boolean isReasonableFps(double value) {
        return value > 0
                && value <= 240
                && !Double.isNaN(value)
                && !Double.isInfinite(value);
    }

    /**
     * Tries three sources in order: frames divided by duration (300 frames over 10.0 s gives 30),
     * then the capture's FPS property, then FRAME_RATE. A source is used only when isReasonableFps
     * accepts it.
     */
    private double resolveOutputFps(String videoPath, VideoCapture cap, int totalFrames) {
        try {
            double durationSec = getVideoDurationSeconds(videoPath);
            if (durationSec > 0 && totalFrames > 0) {
                double fpsFromDuration = totalFrames / durationSec;
                if (isReasonableFps(fpsFromDuration)) {
                    return fpsFromDuration;
                }
            }
        } catch (Exception e) {
            Log.e("OpenCVModule", "Error calculating fps from duration: " + e.getMessage(), e);
        }

        if (cap != null) {
            try {
                double fpsFromCap = cap.get(Videoio.CAP_PROP_FPS);
                if (isReasonableFps(fpsFromCap)) {
                    return fpsFromCap;
                }
            } catch (Exception e) {
                Log.e("OpenCVModule", "Error getting fps from VideoCapture: " + e.getMessage(), e);
            }
        }

        // Default fallback
        return FRAME_RATE;
    }

    private String normalizeVideoPath(String videoUrl) {
        if (videoUrl == null) {
            return "";
        }

        if (videoUrl.startsWith("file://")) {
            Uri uri = Uri.parse(videoUrl);
            String path = uri.getPath();
            return path != null ? path : videoUrl.replace("file://", "");
        }

        return Uri.decode(videoUrl);
    }

    /**
     * YUV 4:2:0 stores chroma at half resolution, so encoder dimensions must be even. Odd values
     * round down, for example 721 to 720. Zero or negative values give 2, and the result is never
     * below 2.
     */
    private int makeEven(int value) {
        if (value <= 0) {
            return 2;
        }
        if (value % 2 != 0) {
            value--;
        }
        return Math.max(2, value);
    }

    /**
     * Uses the capture's reported FPS when isReasonableFps accepts it, otherwise FRAME_RATE.
     * processVideo uses it for both the encoder rate and the frame timestamps.
     */
    private double resolveInputFps(VideoCapture cap) {
        if (cap != null) {
            try {
                double fpsFromCap = cap.get(Videoio.CAP_PROP_FPS);
                if (isReasonableFps(fpsFromCap)) {
                    return fpsFromCap;
                }
            } catch (Exception e) {
                Log.e("OpenCVModule", "Error getting input fps: " + e.getMessage(), e);
            }
        }

        return FRAME_RATE;
    }


    /**
     * Runs on a new thread, so the bridge call returns at once. Exactly one of the two callbacks
     * is invoked, unless the success callback itself throws. x and y are not used by the capture
     * and are echoed back unchanged with the saved path and frame size.
     */
    @ReactMethod
    public void getFirstFrame(String videoUrl, double x, double y,
                                             Callback successCallback, Callback errorCallback) {
        new Thread(() -> {
            VideoCapture cap = null;
            Mat frame = null;

            try {
                String localPath = normalizeVideoPath(videoUrl);

                cap = new VideoCapture();
                int timeoutMs = 1000;
                // Passes a 1000 ms open timeout as a capture parameter, so a stalled source fails
                // to open instead of hanging.
                cap.open(localPath, Videoio.CAP_ANY, new MatOfInt(Videoio.CAP_PROP_OPEN_TIMEOUT_MSEC, timeoutMs));

                if (!cap.isOpened()) {
                    throw new IOException("Could not open video file: " + localPath);
                }

                frame = new Mat();

                if (!cap.read(frame)) {
                    throw new IOException("Could not read the first frame of the video");
                }

                String outputPath = getReactApplicationContext()
                        .getExternalFilesDir(null) + "/first_frame_" + System.currentTimeMillis() + ".jpg";

                // OpenCV keeps frames in BGR order, which is also what imwrite expects, so the
                // JPEG is written without any conversion.
                Imgcodecs.imwrite(outputPath, frame);

                int frameWidth = frame.width();
                int frameHeight = frame.height();

                // Set to null after the early release so the finally block does not release the
                // capture a second time.
                cap.release();
                cap = null;

                WritableMap result = Arguments.createMap();
                result.putString("path", outputPath);
                result.putInt("width", frameWidth);
                result.putInt("height", frameHeight);
                result.putDouble("x", x);
                result.putDouble("y", y);

                successCallback.invoke(result);

            } catch (Exception e) {
                errorCallback.invoke(e.getMessage());
            } finally {
                if (frame != null) {
                    frame.release();
                }
                if (cap != null) {
                    cap.release();
                }
            }
        }).start();
    }

    @ReactMethod
    public void processVideo(String videoUrl, Callback successCallback, Callback errorCallback) {
        // All work runs on a worker thread. Any exception goes to errorCallback with its message,
        // and the finally block frees the encoder, frame and capture on every exit path.
        new Thread(() -> {
            Mat frame = null;
            VideoCapture cap = null;
            HardwareVideoEncoder encoder = null;

            try {
                String localPath = normalizeVideoPath(videoUrl);
                long startTime = System.currentTimeMillis();

                cap = new VideoCapture();

                int timeoutMs = 1000;
                cap.open(localPath, Videoio.CAP_ANY, new MatOfInt(Videoio.CAP_PROP_OPEN_TIMEOUT_MSEC, timeoutMs));

                if (!cap.isOpened()) {
                    throw new IOException("Could not open video file: " + localPath);
                }

                frame = new Mat();

                // This first frame is used only to initialise the tracker. The loop below reads
                // from the second frame onward, so this frame is not written to the output.
                if (!cap.read(frame)) {
                    throw new IOException("Could not read the first frame of the video");
                }
                if (bbox == null) {
                    throw new IOException("Bounding box is not set");
                }
                TrackerCSRT tracker = TrackerCSRT.create();
                // A copy of bbox, because tracker.update overwrites the rectangle it is given with
                // each new position.
                Rect roi = new Rect(bbox.x, bbox.y, bbox.width, bbox.height);
                tracker.init(frame, roi);

                String outputDir = getReactApplicationContext().getExternalFilesDir(null)
                        + "/processed_frames";

                File processedDir = new File(outputDir);
                if (!processedDir.exists()) {
                    if (!processedDir.mkdirs()) {
                        throw new IOException("Failed to create output directory: " + outputDir);
                    }
                }

                // May be -1. In that case progress stays 0 and the chart's x scale falls back to
                // the number of recorded centers.
                int totalFrames = getTotalFrames(localPath);
                int originalWidth = frame.width();
                int originalHeight = frame.height();

                List<Point> centers = new ArrayList<>();
                // The center uses integer halves, so a box at x=100 with width 51 has its center
                // at x=125.
                centers.add(new Point(roi.x + roi.width / 2, roi.y + roi.height / 2));

                // The y range starts at the box's top edge and widens with each tracked center. It
                // feeds the chart's vertical normalisation.
                double minY = roi.y;
                double maxY = roi.y;

                int frameCount = 0;
                Scalar axisColor = new Scalar(255, 255, 255);
                double outputFps = resolveInputFps(cap);

                String outputVideoPathFinal = String.format(
                        "%s/output_video_%s.mp4",
                        outputDir,
                        startTime
                );
                // The extra 100 rows hold the chart strip. A 1080x1920 frame gives a 1080x2020
                // output. A 1081-pixel-wide frame gives 1080, and the encoder then resizes each
                // canvas to fit.
                int outputWidth = makeEven(originalWidth);
                int outputHeight = makeEven(originalHeight + 100);

                encoder = new HardwareVideoEncoder(
                        outputVideoPathFinal,
                        outputWidth,
                        outputHeight,
                        outputFps
                );

                // The same Mat is refilled on each read. The loop ends when the capture returns no
                // more frames.
                while (cap.read(frame)) {
                    // On failure roi still holds whatever the tracker left in it. The center is
                    // recorded and the box drawn only when ok is true.
                    boolean ok = tracker.update(frame, roi);
                    Point center = new Point(
                            roi.x + roi.width / 2,
                            roi.y + roi.height / 2
                    );

                    if (ok) {
                        Point topLeft = new Point(roi.x, roi.y);
                        Point bottomRight = new Point(roi.x + roi.width, roi.y + roi.height);
                        Scalar color = new Scalar(0, 0, 255);

                        // The Scalar is in BGR order, so the box is drawn red with thickness 3.
                        Imgproc.rectangle(frame, topLeft, bottomRight, color, 3, 1, 0);
                        centers.add(center);

                        if (center.y < minY) minY = center.y;
                        if (center.y > maxY) maxY = center.y;
                    }

                    Scalar colorPath = new Scalar(0, 255, 0);
                    // The whole path is redrawn on each frame because every frame arrives clean.
                    // When the vertical direction flips at index i, all segments before i are
                    // repainted gray and the run direction is updated. Each segment is also drawn
                    // green. The result is gray up to the last turn and green after it. For center
                    // y values 100, 90, 80, 95, 110, the flip at i=3 grays segments 0-1 and 1-2,
                    // and segments 2-3 and 3-4 stay green.
                    if (centers.size() > 1) {
                        Point p1 = centers.get(0);
                        Point p2 = centers.get(1);
                        boolean runMovingUp = p2.y < p1.y;
                        for (int i = 1; i < centers.size(); i++) {
                            Point currentPoint = centers.get(i);
                            Point lastPoint = centers.get(i - 1);
                            boolean movingUp = currentPoint.y < lastPoint.y;

                            if (movingUp != runMovingUp) {
                                for (int j = 1; j < i; j++) {
                                    Point pStart = centers.get(j - 1);
                                    Point pEnd = centers.get(j);
                                    Scalar colorPrev = new Scalar(128, 128, 128);
                                    Imgproc.line(frame, pStart, pEnd, colorPrev, 4);
                                }
                                runMovingUp = movingUp;
                            }

                            Scalar color = movingUp ? colorPath : new Scalar(0, 255, 0);
                            Imgproc.line(frame, lastPoint, currentPoint, color, 4);
                        }
                    }

                    int width = frame.width();
                    int height = frame.height();
                    // The chart is a black 100-row, 3-channel 8-bit strip as wide as the frame. It
                    // is allocated for each frame and released in the finally block below.
                    Mat axisChart = Mat.zeros(100, width, CvType.CV_8UC3);
                    Mat newCanvas = null;
                    Mat newCanvasTop = null;
                    Mat newCanvasBottom = null;
                    Mat rgbFrame = null;

                    try {
                        List<Point> normalizedPoints = new ArrayList<>();
                        // Sets the x scale. With a known frame count the curve grows left to right
                        // over the run. Without one, it stretches to the current number of
                        // centers.
                        int totalPoints = totalFrames > 0 ? totalFrames : Math.max(centers.size(), 1);

                        for (int i = 0; i < centers.size(); i++) {
                            Point centerPoint = centers.get(i);
                            // The center at minY maps to chart row 90 and the center at maxY to
                            // row 10, so values stay inside the 10..90 border. When minY equals
                            // maxY, every point sits on row 50.
                            double normalizedY = (maxY == minY)
                                    ? 0.5
                                    : (centerPoint.y - minY) / (maxY - minY);
                            double yPos = 100 - (normalizedY * 80 + 10);
                            // x runs from 10 toward width-10. With width 1080, i=150 and 300 total
                            // points, xPos = 10 + 1060 * 0.5 = 540.
                            double xPos = 10 + (width - 20) * ((double) i / totalPoints);
                            normalizedPoints.add(new Point(xPos, yPos));
                        }

                        axisChart.setTo(new Scalar(0, 0, 0));

                        Point topLeftChart = new Point(10, 10);
                        Point bottomRightChart = new Point(width - 10, 90);
                        // A white border drawn on the same 10-pixel inset that the plotted points
                        // use.
                        Imgproc.rectangle(axisChart, topLeftChart, bottomRightChart, axisColor, 2);

                        if (normalizedPoints.size() > 1) {
                            Scalar blueColor = new Scalar(255, 0, 0);
                            // Blue in BGR order. drawSmoothCurve joins the points with quadratic
                            // curves.
                            drawSmoothCurve(axisChart, normalizedPoints, blueColor, 4);
                        }

                        int newCanvasHeight = height + 100;
                        newCanvas = Mat.zeros(newCanvasHeight, width, frame.type());

                        // rowRange and colRange return views that share newCanvas's memory, so
                        // copyTo fills the top of the canvas with the frame and the bottom 100
                        // rows with the chart.
                        newCanvasTop = newCanvas.rowRange(0, height).colRange(0, width);
                        frame.copyTo(newCanvasTop);

                        newCanvasBottom = newCanvas.rowRange(height, height + 100).colRange(0, width);
                        axisChart.copyTo(newCanvasBottom);

                        rgbFrame = new Mat();
                        // OpenCV canvases are BGR, while writeFrame's conversion to YUV starts
                        // from RGB.
                        Imgproc.cvtColor(newCanvas, rgbFrame, Imgproc.COLOR_BGR2RGB);

                        // Timestamps are derived from the frame index so spacing stays uniform. At
                        // 30 fps, frame 45 gets 1,500,000 µs.
                        long presentationTimeUs = Math.round((frameCount * 1_000_000.0) / outputFps);
                        encoder.writeFrame(rgbFrame, presentationTimeUs);
                    } finally {
                        if (rgbFrame != null) rgbFrame.release();
                        if (newCanvasBottom != null) newCanvasBottom.release();
                        if (newCanvasTop != null) newCanvasTop.release();
                        if (newCanvas != null) newCanvas.release();
                        axisChart.release();
                    }

                    frameCount++;
                    // A float ratio truncated to a whole percent, for example 150 of 300 gives 50.
                    // It is 0 when the total is unknown.
                    int progress = totalFrames > 0 ? (int) (((float) frameCount / totalFrames) * 100) : 0;
                    // Report on lost tracking, the first frame, every few frames and near the end
                    if (!ok || frameCount == 1 || frameCount % PROGRESS_FRAME_INTERVAL == 0
                            || (totalFrames > 0 && frameCount >= totalFrames - 1)) {
                        // "not_ok" is sent only on frames where tracking failed. progress, total
                        // and current are always present.
                        WritableMap paramsInProgress = Arguments.createMap();
                        if (!ok) {
                            paramsInProgress.putInt("not_ok", 1);
                        }

                        paramsInProgress.putInt("progress", progress);
                        paramsInProgress.putInt("total", totalFrames);
                        paramsInProgress.putInt("current", frameCount);

                        sendEvent(getReactApplicationContext(), "videoProcessingProgress", paramsInProgress);
                    }
                }

                // Reached when the video has only one frame. The return still runs the finally
                // block, which releases the encoder without finishing it.
                if (frameCount <= 0) {
                    errorCallback.invoke("No frames were generated from the video");
                    return;
                }

                // finish must come before release. It pushes end-of-stream and drains the last
                // samples, and release then stops the muxer, which finalises the MP4.
                encoder.finish();
                encoder.release();
                encoder = null;

                cap.release();
                cap = null;

                Log.d("OpenCVModule", "processVideo output fps=" + String.format(Locale.US, "%.3f", outputFps) + ", frames=" + frameCount);
                successCallback.invoke(outputVideoPathFinal);

            } catch (Exception e) {
                errorCallback.invoke(e.getMessage());
            } finally {
                if (encoder != null) {
                    encoder.release();
                }
                if (frame != null) {
                    frame.release();
                }
                if (cap != null) {
                    cap.release();
                }
            }
        }).start();
    }

    /**
     * Setup runs on the calling thread and FFmpeg runs asynchronously. The promise settles from
     * FFmpeg's completion callback with the output path or an error.
     */
    @ReactMethod
    public void compressVideo(String videoUrl, Promise promise) {
        String localPath = normalizeVideoPath(videoUrl);
        long startTime = System.currentTimeMillis();

        String outputDir = getReactApplicationContext().getExternalFilesDir(null)
                + "/processed_frames";
        String outputPath = outputDir + "/compressed_video_" + startTime + ".mp4";

        File outDir = new File(outputDir);
        if (!outDir.exists() && !outDir.mkdirs()) {
            promise.reject("Compression failed", "Failed to create output directory");
            return;
        }

        // May be -1. It is sent with every log line so the JavaScript side can turn FFmpeg's frame
        // counters into progress.
        int totalFrame = getTotalFrames(localPath);
        
        // mobile-ffmpeg keeps one static log callback, so each call replaces any callback
        // registered before it. Every FFmpeg log line becomes a videoCompressProgress event.
        Config.enableLogCallback(message -> {
            WritableMap params = Arguments.createMap();
            params.putString("compressFrame", message.getText());
            params.putInt("totalFrame", totalFrame);
            sendEvent(getReactApplicationContext(), "videoCompressProgress", params);
        });


        // -y overwrites any existing file. scale=-2:480 sets the height to 480 and keeps the
        // aspect ratio with an even width. libx264 encodes at the veryfast preset and CRF 28. -an
        // drops the audio.
        String[] command = new String[]{
                "-y",
                "-i", localPath,
                "-vf", "scale=-2:480",
                "-vcodec", "libx264",
                "-preset", "veryfast",
                "-crf", "28",
                "-an",
                outputPath
        };

        FFmpeg.executeAsync(command, (executionId, rc) -> {
            // Only the success return code resolves the promise. Any other code rejects it with
            // the return code and FFmpeg's last command output.
            if (rc == Config.RETURN_CODE_SUCCESS) {
                promise.resolve(outputPath);
            } else {
                String details = "FFmpeg process failed with rc=" + rc
                        + ", log: " + Config.getLastCommandOutput();
                promise.reject("Compression failed", details);
            }
        });
    }

    /**
     * Runs on the calling thread. The encoder and muxer are released when an exception occurs.
     */
    @ReactMethod
    public void encodeImagesToVideo(ReadableArray imagePaths, String outputPath, Callback successCallback, Callback errorCallback) {
        // Copies the bridge array into a Java list before any encoding starts.
        List<String> imagePathList = new ArrayList<>();
        for (int i = 0; i < imagePaths.size(); i++) {
            imagePathList.add(imagePaths.getString(i));
        }

        HardwareVideoEncoder encoder = null;
        try {
            // The same encoder as processVideo: it resizes each frame to 1280x720, converts it to
            // the codec's YUV420 layout, ends with an end-of-stream buffer and drains until it
            // comes out.
            encoder = new HardwareVideoEncoder(outputPath, 1280, 720, FRAME_RATE);

            int frameIndex = 0;
            for (String imagePath : imagePathList) {
                Mat frame = Imgcodecs.imread(imagePath);

                // The encoder takes RGB frames.
                Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);
                // Timestamps advance by 1/30 s. Image index 3 gets 3 * 1,000,000 / 30 = 100,000
                // µs.
                encoder.writeFrame(frame, frameIndex * 1000000L / FRAME_RATE);

                frameIndex++;
            }

            encoder.finish();
            encoder.release();
            encoder = null;

            successCallback.invoke(outputPath);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encode video", e);
            errorCallback.invoke(e.getMessage());
        } finally {
            if (encoder != null) {
                encoder.release();
            }
        }
    }

    /**
     * Draws a curve between the midpoints of neighbouring points, using each interior point as a
     * Bézier control, with straight pieces at the two ends. For points A, B, C it draws A to
     * mid(A,B), a curve from mid(A,B) through control B to mid(B,C), then mid(B,C) to C. The curve
     * passes through the end points but usually not through interior points.
     */
    private void drawSmoothCurve(Mat frame, List<Point> points, Scalar color, int thickness) {
        if (points.size() < 2) return;

        // With two points there is no interior control point, so a straight line is drawn.
        if (points.size() == 2) {
            Imgproc.line(frame, points.get(0), points.get(1), color, thickness);
            return;
        }

        // Vẽ đoạn thẳng đến điểm giữa đầu tiên
        Point first = points.get(0);
        Point second = points.get(1);
        Point mid0 = new Point((first.x + second.x) / 2, (first.y + second.y) / 2);
        Imgproc.line(frame, first, mid0, color, thickness);

        // Vẽ các đường cong giữa các điểm
        for (int i = 1; i < points.size() - 1; i++) {
            // Consecutive curves share their joining midpoints, so the pieces meet without gaps.
            Point start = new Point((points.get(i-1).x + points.get(i).x) / 2, (points.get(i-1).y + points.get(i).y) / 2);
            Point control = points.get(i);
            Point end = new Point((points.get(i).x + points.get(i+1).x) / 2, (points.get(i).y + points.get(i+1).y) / 2);
            drawBezierQuad(frame, start, control, end, color, thickness);
        }

        // Vẽ đoạn thẳng đến điểm cuối cùng
        Point lastSecond = points.get(points.size() - 2);
        Point last = points.get(points.size() - 1);
        Point mid1 = new Point((lastSecond.x + last.x) / 2, (lastSecond.y + last.y) / 2);
        Imgproc.line(frame, mid1, last, color, thickness);
    }

    /**
     * Approximates the quadratic Bézier with 10 straight segments at t = 0.1, 0.2, ..., 1.0,
     * starting from start. At t=0.5 the point is 0.25*start + 0.5*control + 0.25*end.
     */
    private void drawBezierQuad(Mat frame, Point start, Point control, Point end, Scalar color, int thickness) {
        int numPoints = 10;
        Point prev = start;
        for (int i = 1; i <= numPoints; i++) {
            double t = i / (double) numPoints;
            double x = (1 - t) * (1 - t) * start.x + 2 * (1 - t) * t * control.x + t * t * end.x;
            double y = (1 - t) * (1 - t) * start.y + 2 * (1 - t) * t * control.y + t * t * end.y;
            Point curr = new Point(x, y);
            Imgproc.line(frame, prev, curr, color, thickness);
            prev = curr;
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "OpenCVModule";
    }

    /**
     * Wraps a MediaCodec H.264 encoder and a MediaMuxer MP4 writer. The call order is constructor,
     * any number of writeFrame calls, finish, then release. The muxer track is added only when the
     * codec reports its output format, and release may be called more than once.
     */
    private static final class HardwareVideoEncoder {
        private final MediaCodec encoder;
        private final MediaMuxer muxer;
        /**
         * Reused by every drain call. dequeueOutputBuffer fills it with the size, offset, flags
         * and time of each output buffer.
         */
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        private final int width;
        private final int height;
        /**
         * The input layout the codec was configured with. It decides whether frames are sent as
         * I420 or as NV12.
         */
        private final int colorFormat;
        /**
         * -1 until the output format arrives and addTrack assigns the track.
         */
        private int trackIndex = -1;
        private boolean muxerStarted = false;
        private boolean released = false;

        /**
         * Picks a codec and color format, configures the codec for encoding, creates the muxer and
         * starts the codec. Any failure surfaces as an exception from the constructor.
         */
        HardwareVideoEncoder(String outputPath, int width, int height, double fps) throws IOException {
            this.width = width;
            this.height = height;

            EncoderConfig encoderConfig = selectEncoderConfig(MIME_TYPE);
            this.colorFormat = encoderConfig.colorFormat;

            // The rate is rounded and clamped to 1..60. 29.97 becomes 30, 120 becomes 60, and 0.4
            // becomes 1.
            int frameRate = Math.max(1, Math.min(60, (int) Math.round(fps)));
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            encoder = MediaCodec.createByCodecName(encoderConfig.codecName);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder.start();
        }

        /**
         * Draining before and after queuing the frame keeps output buffers moving, so the codec
         * can hand back input buffers. The frame is converted before an input buffer is taken.
         */
        void writeFrame(Mat rgbFrame, long presentationTimeUs) throws IOException {
            drain(false);

            byte[] encoderFrame = matToEncoderBytes(rgbFrame);
            int inputBufferIndex = dequeueInputBuffer();
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                throw new IOException("Encoder input buffer is null");
            }
            // A 4:2:0 frame needs width*height*3/2 bytes, for example 1,382,400 for 1280x720. A
            // smaller buffer fails instead of overflowing.
            if (inputBuffer.capacity() < encoderFrame.length) {
                throw new IOException("Encoder input buffer is too small");
            }

            inputBuffer.clear();
            inputBuffer.put(encoderFrame);
            encoder.queueInputBuffer(inputBufferIndex, 0, encoderFrame.length, presentationTimeUs, 0);
            drain(false);
        }

        /**
         * Queues an empty buffer flagged end-of-stream. drain(true) then keeps polling until that
         * flag comes out, so every pending sample reaches the muxer.
         */
        void finish() throws IOException {
            int inputBufferIndex = dequeueInputBuffer();
            encoder.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
            );
            drain(true);
        }

        /**
         * Each step has its own try, so one failure does not skip the rest. The released flag
         * makes later calls return at once. The muxer is stopped only when it was started, because
         * stopping an unstarted MediaMuxer throws.
         */
        void release() {
            if (released) {
                return;
            }
            released = true;

            try {
                encoder.stop();
            } catch (Exception ignored) {
            }
            try {
                encoder.release();
            } catch (Exception ignored) {
            }
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                muxer.release();
            } catch (Exception ignored) {
            }
        }

        /**
         * Loops until the codec returns an input buffer, draining output between tries so a full
         * output queue cannot keep input buffers from freeing up.
         */
        private int dequeueInputBuffer() throws IOException {
            int inputBufferIndex = encoder.dequeueInputBuffer(ENCODER_TIMEOUT_US);
            while (inputBufferIndex < 0) {
                drain(false);
                inputBufferIndex = encoder.dequeueInputBuffer(ENCODER_TIMEOUT_US);
            }
            return inputBufferIndex;
        }

        /**
         * Without endOfStream it returns on the first empty poll. With endOfStream it keeps
         * polling until a buffer flagged end-of-stream is released. Other negative status codes
         * just go round the loop again.
         */
        private void drain(boolean endOfStream) throws IOException {
            while (true) {
                int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, ENCODER_TIMEOUT_US);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new IOException("Encoder output format changed twice");
                    }
                    MediaFormat outputFormat = encoder.getOutputFormat();
                    // The muxer can start only once the track's format, including the codec's
                    // parameter sets, is known. This is why it is started here and not in the
                    // constructor.
                    trackIndex = muxer.addTrack(outputFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer == null) {
                        throw new IOException("Encoder output buffer is null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec-config data already travels in the output format passed to
                        // addTrack, so these buffers are dropped by zeroing their size.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new IOException("Muxer has not started");
                        }
                        // Limits the buffer to the valid range, because writeSampleData reads from
                        // position to limit.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }

                    // Every dequeued output buffer is returned to the codec, whether or not it was
                    // written.
                    encoder.releaseOutputBuffer(outputBufferIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /**
         * Resizes when the input size differs from the configured size. This is how 1280x720 image
         * input and the even-trimmed processVideo canvas are fitted. It then converts RGB to
         * planar I420 and interleaves the chroma when the codec expects semi-planar input.
         */
        private byte[] matToEncoderBytes(Mat rgbFrame) {
            Mat resized = null;
            Mat sourceFrame = rgbFrame;
            Mat i420Frame = null;

            try {
                if (rgbFrame.width() != width || rgbFrame.height() != height) {
                    resized = new Mat();
                    Imgproc.resize(rgbFrame, resized, new Size(width, height));
                    sourceFrame = resized;
                }

                i420Frame = new Mat();
                // The I420 result is a single-channel Mat with height*3/2 rows, which is why it
                // copies directly into a byte array of that size.
                Imgproc.cvtColor(sourceFrame, i420Frame, Imgproc.COLOR_RGB2YUV_I420);

                int ySize = width * height;
                byte[] i420 = new byte[ySize * 3 / 2];
                i420Frame.get(0, 0, i420);

                return isSemiPlanarColorFormat(colorFormat)
                        ? i420ToNv12(i420, ySize)
                        : i420;
            } finally {
                if (i420Frame != null) {
                    i420Frame.release();
                }
                if (resized != null) {
                    resized.release();
                }
            }
        }

        /**
         * Returns the first semi-planar format of the first matching encoder in list order. If
         * there is none, it returns the last planar or flexible format seen across all matching
         * encoders, and it throws when no such format exists.
         */
        private static EncoderConfig selectEncoderConfig(String mimeType) throws IOException {
            // REGULAR_CODECS lists only the codecs usable with normal playback or recording, so
            // tunneled or secure-only variants are left out.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            EncoderConfig planar = null;

            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }

                for (String supportedType : info.getSupportedTypes()) {
                    if (!mimeType.equalsIgnoreCase(supportedType)) {
                        continue;
                    }

                    MediaCodecInfo.CodecCapabilities capabilities =
                            info.getCapabilitiesForType(supportedType);
                    for (int colorFormat : capabilities.colorFormats) {
                        // Semi-planar formats are preferred; otherwise the last planar or flexible one found is used
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                            return new EncoderConfig(info.getName(), colorFormat);
                        }
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                            planar = new EncoderConfig(info.getName(), colorFormat);
                        }
                    }
                }
            }

            if (planar == null) {
                throw new IOException("No supported YUV420 encoder color format found");
            }
            return planar;
        }

        /**
         * I420 stores the Y plane, then the U plane, then the V plane, each chroma plane a quarter
         * of ySize. NV12 keeps Y and follows it with U and V bytes alternating. For a 4x2 frame
         * (ySize 8, uvSize 2) the output is Y0..Y7, U0, V0, U1, V1.
         */
        private static byte[] i420ToNv12(byte[] i420, int ySize) {
            int uvSize = ySize / 4;
            byte[] nv12 = new byte[ySize * 3 / 2];

            System.arraycopy(i420, 0, nv12, 0, ySize);

            int uOffset = ySize;
            int vOffset = ySize + uvSize;
            int outOffset = ySize;
            for (int i = 0; i < uvSize; i++) {
                nv12[outOffset++] = i420[uOffset + i];
                nv12[outOffset++] = i420[vOffset + i];
            }

            return nv12;
        }

        /**
         * These two formats take interleaved chroma, so they get NV12 bytes. The other accepted
         * formats receive I420 as produced.
         */
        private static boolean isSemiPlanarColorFormat(int colorFormat) {
            return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
        }

        /**
         * Pairs the chosen codec name with the color format it will be configured for, so the
         * constructor and the byte conversion agree.
         */
        private static final class EncoderConfig {
            final String codecName;
            final int colorFormat;

            EncoderConfig(String codecName, int colorFormat) {
                this.codecName = codecName;
                this.colorFormat = colorFormat;
            }
        }
    }
}
