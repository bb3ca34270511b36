/*
 * Exercises OpenCVModule, GifCompressor and RNXJImagePicker on real media files. A class-level
 * setup runs the ffmpeg command-line tool to write a 2 s red 320x240 MP4, a 5-frame 200x150
 * test-pattern GIF and one 64x48 PNG into a temp directory. The tests splice those paths into
 * script calls. Each test boots its own Session, reads the callback, resolve or reject line, and
 * then inspects the produced files with ImageIO, OpenCV, ffprobe or raw byte offsets.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import com.ralveza.rn.start.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** OpenCVModule, GifCompressor and RNXJImagePicker on inputs made here with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  /**
   * Temp directory that holds the generated inputs and some test outputs; the three paths below
   * are filled once, before any test runs.
   */
  private static File dir;
  private static String mp4;
  private static String gif;
  private static String png;

  @BeforeClass
  public static void makeInputs() throws Exception {
    dir = Files.createTempDirectory("media").toFile();
    // 10 fps for 2 s gives 20 frames, which is the total that the processVideo progress events
    // report.
    mp4 = ffmpeg("-f", "lavfi", "-i", "color=c=red:s=320x240:r=10", "-t", "2", "-pix_fmt", "yuv420p", "red.mp4");
    gif = ffmpeg("-f", "lavfi", "-i", "testsrc=s=200x150:r=5", "-t", "1", "in.gif");
    png = ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48", "-frames:v", "1", "in.png");
  }

  /**
   * Builds "ffmpeg -v error <args>" in an array three slots longer than args, with args copied in
   * at offset 3. The last argument, a bare file name, is then overwritten with its path inside
   * dir, so callers name outputs relative to the temp directory. A non-zero exit fails the setup,
   * and the absolute output path is returned.
   */
  private static String ffmpeg(String... args) throws Exception {
    String[] command = new String[args.length + 3];
    command[0] = "ffmpeg";
    command[1] = "-v";
    command[2] = "error";
    System.arraycopy(args, 0, command, 3, args.length);
    command[command.length - 1] = new File(dir, args[args.length - 1]).getPath();
    assertThat(new ProcessBuilder(command).inheritIO().start().waitFor()).isEqualTo(0);
    return command[command.length - 1];
  }

  /**
   * Asserts the prefix before cutting it off, so an unexpected line fails with a readable message
   * instead of a JSON parse error.
   */
  private static String result(String line, String prefix) {
    assertThat(line).startsWith(prefix);
    return line.substring(prefix.length());
  }

  @Test
  public void firstFrameIsSavedAsAJpegInItsOwnColours() throws Exception {
    Session s = Session.boot();
    List<String> out = s.run("OpenCVModule.getFirstFrame(\"" + mp4 + "\",10,20)",
        "OpenCVModule.getFirstFrame(\"/no/such.mp4\",0,0)");
    JSONObject frame = new JSONArray(result(out.get(0), "callback OpenCVModule.getFirstFrame ")).getJSONObject(0);
    assertThat(frame.getInt("width")).isEqualTo(320);
    assertThat(frame.getInt("height")).isEqualTo(240);
    // The centre pixel (160,120) must be strongly red with little blue, which shows the JPEG keeps
    // the video's channel order rather than swapping red and blue.
    int rgb = ImageIO.read(new File(frame.getString("path"))).getRGB(160, 120);
    assertThat((rgb >> 16) & 255).isGreaterThan(200);
    assertThat(rgb & 255).isLessThan(60);
    // JSON output escapes slashes as \/, so they are undone before the path is compared.
    assertThat(out.get(1).replace("\\/", "/")).isEqualTo("callback OpenCVModule.getFirstFrame [\"Could not open video file: /no/such.mp4\"]");
  }

  @Test
  public void encoderJobsRunThroughTheDeviceEncoder() throws Exception {
    Session s = Session.boot();
    // Without a prior setBoundingBox call, processVideo only answers with an error callback.
    assertThat(s.run("OpenCVModule.processVideo(\"" + mp4 + "\")"))
        .containsExactly("callback OpenCVModule.processVideo [\"Bounding box is not set\"]");
    List<String> out = s.run("OpenCVModule.setBoundingBox(100,80,60,50)", "OpenCVModule.processVideo(\"" + mp4 + "\")");
    // Progress is current*100/total: frame 1 of 20 gives 5 and frame 19 gives 95; frame 0 reports
    // no event here.
    assertThat(out).containsAtLeast("event videoProcessingProgress {\"progress\":5,\"total\":20,\"current\":1}",
        "event videoProcessingProgress {\"progress\":95,\"total\":20,\"current\":19}").inOrder();
    String last = out.get(out.size() - 1).replace("\\/", "/");
    assertThat(last).matches("callback OpenCVModule.processVideo \\[\".*/processed_frames/output_video_\\d+\\.mp4\"]");
    // the pass-through encoder hands on one I420 frame of 320x340 per later frame (19)
    File video = new File(last.replaceAll(".*\\[\"(.*)\"]", "$1"));
    // I420 stores 1.5 bytes per pixel (a full Y plane plus two quarter-size chroma planes), so 19
    // * 320*340 * 1.5 = 19 * 163200 = 3,100,800 bytes.
    assertThat(video.length()).isEqualTo(19L * 320 * 340 * 3 / 2);
    // the red video stays red (V high, U low); the chart's curve in the last frame stays blue (U high)
    byte[] frames = Files.readAllBytes(video.toPath());
    // In I420 the U plane starts at ySize and the V plane at ySize + ySize/4, so the two checks
    // below read the first U and V bytes of frame 0.
    int ySize = 320 * 340;
    // Offset of the 19th and last frame, after 18 frames of ySize*3/2 bytes each.
    int lastFrame = 18 * ySize * 3 / 2;
    assertThat(frames[ySize + ySize / 4] & 255).isGreaterThan(200);
    assertThat(frames[ySize] & 255).isLessThan(110);
    int blue = 0;
    // The U plane is 160 bytes wide, so starting 120*160 bytes in skips 120 chroma rows and scans
    // image rows 240 to 339, the strip below the 240-line video. A pixel counts when its U is
    // above 200 and its V, ySize/4 further on, is below 130.
    for (int i = lastFrame + ySize + 120 * 160; i < lastFrame + ySize + ySize / 4; i++) {
      if ((frames[i] & 255) > 200 && (frames[i + ySize / 4] & 255) < 130) {
        blue++;
      }
    }
    assertThat(blue).isGreaterThan(0);

    String images = new File(dir, "images.mp4").getPath();
    assertThat(s.run("OpenCVModule.encodeImagesToVideo([\"" + png + "\",\"" + png + "\"],\"" + images + "\")").get(0)
        .replace("\\/", "/")).isEqualTo("callback OpenCVModule.encodeImagesToVideo [\"" + images + "\"]");
    // each image goes in as one 1280x720 I420 frame, as the listed YUV420 planar format wants
    Mat expected = Imgcodecs.imread(png);
    Imgproc.resize(expected, expected, new Size(1280, 720));
    // Building the expected frame with OpenCV's own resize and BGR-to-I420 conversion makes a
    // byte-exact comparison possible; each frame is 1280*720*1.5 = 1,382,400 bytes.
    Imgproc.cvtColor(expected, expected, Imgproc.COLOR_BGR2YUV_I420);
    byte[] frame = new byte[1280 * 720 * 3 / 2];
    expected.get(0, 0, frame);
    byte[] written = Files.readAllBytes(new File(images).toPath());
    // The output holds nothing but raw frames, so it is exactly two frames long and each half must
    // equal the expected bytes.
    assertThat(written.length).isEqualTo(2 * frame.length);
    assertThat(Arrays.copyOfRange(written, 0, frame.length)).isEqualTo(frame);
    assertThat(Arrays.copyOfRange(written, frame.length, written.length)).isEqualTo(frame);
    // an unreadable image ends in the error callback
    List<String> failed = s.run("OpenCVModule.encodeImagesToVideo([\"/no/such.png\"],\"" + images + "\")");
    // A failed read yields a single callback line; only its prefix is pinned down, not the
    // message.
    assertThat(failed).hasSize(1);
    assertThat(failed.get(0)).startsWith("callback OpenCVModule.encodeImagesToVideo [\"");
  }

  @Test
  public void compressVideoMakesA480LineH264File() throws Exception {
    Session s = Session.boot();
    List<String> out = s.run("OpenCVModule.compressVideo(\"" + mp4 + "\")");
    // The first progress event carries ffmpeg's log text, which begins with its version banner.
    assertThat(out.get(0)).startsWith("event videoCompressProgress {\"compressFrame\":\"ffmpeg version");
    // The resolve value is a JSON string: the prefix swallows its opening quote, and the next line
    // cuts off the closing one.
    String path = result(out.get(out.size() - 1), "resolve OpenCVModule.compressVideo \"").replace("\\/", "/");
    path = path.substring(0, path.length() - 1);
    // ffprobe prints codec name and height per stream as CSV. The red clip has only a video
    // stream, so the whole output must be the single line h264,480.
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,height",
        "-of", "csv=p=0", path).start();
    assertThat(new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim()).isEqualTo("h264,480");

    out = s.run("OpenCVModule.compressVideo(\"/no/such.mp4\")");
    // A missing input makes ffmpeg exit with 1; the rejection carries that return code followed by
    // ffmpeg's log.
    assertThat(out.get(out.size() - 1)).startsWith("reject OpenCVModule.compressVideo Compression failed FFmpeg process failed with rc=1, log: ");
  }

  @Test
  public void gifIsShrunkBelowTheLimitWithEveryFrame() throws Exception {
    Session s = Session.boot();
    String line = s.run("GifCompressor.compress(\"" + gif + "\", 4000)").get(0);
    // The payload is a JSON string that itself holds JSON, so wrapping it in brackets lets
    // JSONArray unquote it before the inner object is parsed.
    JSONObject answer = new JSONObject(new JSONArray("[" + result(line, "resolve GifCompressor.compress ") + "]").getString(0));
    File out = new File(answer.getString("path"));
    assertThat(answer.getInt("length")).isAtMost(4000);
    assertThat(out.length()).isEqualTo(answer.getInt("length"));
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
      reader.setInput(in);
      // getNumImages(true) counts every frame, so all 5 input frames must survive, and a last
      // frame under 60 px wide shows the 200-px frames were scaled down to meet the 4000-byte
      // limit.
      assertThat(reader.getNumImages(true)).isEqualTo(5);
      BufferedImage frame = reader.read(4);
      assertThat(frame.getWidth()).isLessThan(60);
    }
    assertThat(s.run("GifCompressor.compress(\"" + png + "\", 4000)").get(0)).startsWith("reject GifCompressor.compress EUNSPECIFIED Invalid GIF");
  }

  /**
   * Picker options shared by every picker call: at most two images, base64 on, cropping and
   * compression off, and video limits of 1 to 60 seconds.
   */
  private static final String OPTIONS = "{\"imageCount\":2,\"isRecordSelected\":true,\"enableBase64\":true,"
      + "\"isCrop\":false,\"CropW\":0,\"CropH\":0,\"showCropCircle\":false,\"showCropFrame\":false,\"showCropGrid\":false,"
      + "\"compress\":false,\"freeStyleCropEnabled\":false,\"rotateEnabled\":false,\"scaleEnabled\":false,"
      + "\"minimumCompressSize\":100,\"quality\":80,\"isWeChatStyle\":false,\"showSelectedIndex\":false,"
      + "\"compressFocusAlpha\":false,\"MaxSecond\":60,\"MinSecond\":1,\"recordVideoSecond\":60}";

  @Test
  public void pickedFilesAreCopiedAndACancelRejects() throws Exception {
    Session s = Session.boot();
    // host.Media.pick completes the open picker with the listed files, in that order, as if the
    // user had chosen them.
    List<String> out = s.run("RNXJImagePicker.asyncShowImagePicker(" + OPTIONS + ")",
        "host.Media.pick([\"" + png + "\",\"" + gif + "\"])");
    JSONArray images = new JSONArray(result(out.get(0), "resolve RNXJImagePicker.asyncShowImagePicker "));
    assertThat(images.length()).isEqualTo(2);
    JSONObject first = images.getJSONObject(0);
    assertThat(first.getInt("width")).isEqualTo(64);
    // Picked files are copied into the cache under a generated image-<hex id> name with the same
    // byte length, and base64 holds a PNG data URL.
    assertThat(first.getString("path")).matches(".*/cache/image-[-0-9a-f]+\\.png");
    assertThat(new File(first.getString("path")).length()).isEqualTo(new File(png).length());
    assertThat(first.getString("base64")).startsWith("data:image/png;base64,iVBOR");
    assertThat(images.getJSONObject(1).getString("path")).endsWith(".gif");

    out = s.run("RNXJImagePicker.openVideoPicker(" + OPTIONS + ")", "host.Media.pick([\"" + mp4 + "\"])");
    // The video picker answers through a callback whose second element is the list of picked
    // items.
    JSONObject video = new JSONArray(result(out.get(0), "callback RNXJImagePicker.openVideoPicker ")).getJSONArray(1).getJSONObject(0);
    assertThat(video.getString("mime")).isEqualTo("video/mp4");
    assertThat(video.getInt("width")).isEqualTo(320);
    assertThat(video.getInt("duration")).isEqualTo(2);
    assertThat(new File(video.getString("path")).length()).isEqualTo(new File(mp4).length());
    assertThat(ImageIO.read(new File(video.getString("coverUri").substring("file://".length()))).getWidth()).isEqualTo(320);

    assertThat(s.run("RNXJImagePicker.asyncShowImagePicker(" + OPTIONS + ")", "host.Media.cancel()"))
        .containsExactly("reject RNXJImagePicker.asyncShowImagePicker 0 取消");
  }

  @Test
  public void cameraResultsComeBackThroughPictureSelector() throws Exception {
    Session s = Session.boot();
    // PictureSelector ignores a second camera tap within 600 ms; its static clock outlives a test
    ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", 0L);
    // host.Media.capture hands the given file back as the camera's result.
    List<String> out = s.run("RNXJImagePicker.asyncOpenCamera(" + OPTIONS + ")", "host.Media.capture(\"" + png + "\")");
    JSONObject photo = new JSONArray(result(out.get(0), "resolve RNXJImagePicker.asyncOpenCamera ")).getJSONObject(0);
    assertThat(photo.getInt("width")).isEqualTo(64);
    // from Android Q on the library's path is a MediaStore content URI; the answer names the file
    assertThat(photo.getString("uri")).matches(".*/Pictures/CAMERA_\\d+_in\\.png");
    assertThat(photo.getString("original_uri")).isEqualTo("file://" + photo.getString("uri"));
    assertThat(photo.getInt("size")).isEqualTo((int) new File(png).length());
    assertThat(photo.getString("base64")).startsWith("data:image/png;base64,iVBOR");

    // Reset again before the second capture, for the reason given above.
    ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", 0L);
    out = s.run("RNXJImagePicker.openVideo(" + OPTIONS + ")", "host.Media.capture(\"" + mp4 + "\")");
    JSONObject video = new JSONArray(result(out.get(0), "callback RNXJImagePicker.openVideo ")).getJSONArray(1).getJSONObject(0);
    assertThat(video.getString("mime")).isEqualTo("video/mp4");
    // Captured videos land under Movies as CAMERA_<digits>_ followed by the source file name.
    assertThat(video.getString("uri")).matches(".*/Movies/CAMERA_\\d+_red\\.mp4");
    assertThat(video.getString("fileName")).matches("CAMERA_\\d+_red\\.mp4");
    assertThat(video.getLong("size")).isEqualTo(new File(mp4).length());

    // The calls run in this order; afterwards both captured files must be gone from disk.
    s.run("RNXJImagePicker.removePhotoAtIndex(0)", "RNXJImagePicker.removeAllPhoto()", "RNXJImagePicker.deleteCache()");
    assertThat(new File(photo.getString("uri")).exists()).isFalse();
    assertThat(new File(video.getString("uri")).exists()).isFalse();
  }
}
