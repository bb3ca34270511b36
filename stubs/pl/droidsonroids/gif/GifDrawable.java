// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): the served AAR decodes
// through its own JNI library, which cannot load off a device. This one decodes every frame with
// javax.imageio's GIF reader and composites it on the logical screen (offsets, disposal), with
// only the members the app calls.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Unlike the library's GifDrawable, which extends android.graphics.drawable.Drawable and can be
 * drawn and animated, this class is not a Drawable: it decodes and composites every frame in the
 * constructor, keeps them all in memory, and only hands them out by index.
 */
public class GifDrawable {
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();
    private int width;
    private int height;

    public GifDrawable(String filePath) throws IOException {
        try (InputStream head = new FileInputStream(filePath)) {
            if (head.read() != 'G' || head.read() != 'I' || head.read() != 'F') {
                // The library reports a file it cannot open or decode with GifIOException, an
                // IOException subclass that carries a GifError reason; here every failure is a
                // plain IOException naming only the path.
                throw new IOException("Invalid GIF: " + filePath);
            }
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(filePath))) {
            reader.setInput(in);
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            int[] canvas = new int[width * height];
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = child(meta, "ImageDescriptor");
                IIOMetadataNode control = child(meta, "GraphicControlExtension");
                int left = Integer.parseInt(desc.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(desc.getAttribute("imageTopPosition"));
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                int[] previous = canvas.clone();
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = argb;
                        }
                    }
                }
                frames.add(canvas.clone());
                durations.add(control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = top; y < Math.min(height, top + image.getHeight()); y++) {
                        for (int x = left; x < Math.min(width, left + image.getWidth()); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if ("restoreToPrevious".equals(disposal)) {
                    canvas = previous;
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IOException("Invalid GIF: " + filePath, e);
        } finally {
            reader.dispose();
        }
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    public Bitmap seekToFrameAndGet(int index) {
        return Bitmap.createBitmap(frames.get(index), width, height, Bitmap.Config.ARGB_8888);
    }

    public int getFrameDuration(int index) {
        return durations.get(index);
    }

    /** Drops the decoded frames, as the library frees its native frame buffer. */
    public void recycle() {
        frames.clear();
    }

    private static IIOMetadataNode child(IIOMetadataNode node, String name) {
        for (int i = 0; i < node.getLength(); i++) {
            if (name.equals(node.item(i).getNodeName())) {
                return (IIOMetadataNode) node.item(i);
            }
        }
        return null;
    }
}
