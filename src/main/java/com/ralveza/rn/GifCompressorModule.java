/*
 * Shrinks an animated GIF for React Native. compress decodes each frame with GifDrawable, scales
 * it down and re-encodes it with AnimatedGifEncoder into memory. It repeats this at smaller scales
 * until the encoded bytes fit maxSize, then writes the result to a new file in the external cache
 * directory. The promise resolves with a JSON string holding the output path and byte length. A
 * static helper copies one file to another and reports success as a boolean.
 */
package com.ralveza.rn;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class GifCompressorModule extends ReactContextBaseJavaModule {

    private final static String MODULE_NAME = "GifCompressor";
    private final Context context;

    public GifCompressorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void compress(String path, int maxSize, Promise promise) {
        String cachePath = context.getExternalCacheDir().getAbsoluteFile() + "/";
        // The millisecond timestamp keeps calls made in different milliseconds from overwriting
        // each other's output.
        String fileName = "temp_" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.getDefault()).format(new Date()) + ".gif";
        final String outputPath = cachePath + fileName;

        try {
            // Starting scale: each frame's width and height are multiplied by 0.3, so a 400x300
            // frame becomes 120x90.
            float factor = 0.3f;
            GifDrawable gifFromFile = new GifDrawable(path);

            AnimatedGifEncoder encoder = new AnimatedGifEncoder();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Encoding goes to memory so the size can be measured before anything is written to
            // disk.
            encoder.start(bos);

            for (int i = 0; i < gifFromFile.getNumberOfFrames(); i++) {
                Bitmap bitmap = gifFromFile.seekToFrameAndGet(i);

                Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * factor),
                        Math.round(bitmap.getHeight() * factor),
                        true);

                // Set for each frame to that frame's scaled size.
                encoder.setSize(Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor));
                // Converts the frame's milliseconds to frames per second: 100 ms gives 10. It
                // applies to the frame added next, here and in the shrink loop below.
                encoder.setFrameRate(1000f / gifFromFile.getFrameDuration(i));
                encoder.addFrame(resized);
            }

            encoder.finish();

            // maxSize is compared against the full encoded byte count.
            int size = bos.toByteArray().length;

            // Shrink the scale step by step until the encoded GIF fits into maxSize
            while (size > maxSize) {
                // The buffer is cleared and the encoder restarted so each attempt measures a fresh
                // GIF rather than one appended to the last.
                bos.reset();
                encoder.start(bos);

                // Each retry lowers the scale by 0.02 (0.3, 0.28, 0.26), so a 400-pixel-wide frame
                // goes 120, 112, 104. Once a dimension rounds to zero, createScaledBitmap throws
                // and the catch rejects the promise.
                factor -= 0.02;

                for (int i = 0; i < gifFromFile.getNumberOfFrames(); i++) {
                    Bitmap bitmap = gifFromFile.seekToFrameAndGet(i);

                    Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                            Math.round(bitmap.getWidth() * factor),
                            Math.round(bitmap.getHeight() * factor),
                            true);

                    encoder.setSize(Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor));
                    encoder.setFrameRate(1000f / gifFromFile.getFrameDuration(i));
                    encoder.addFrame(resized);
                }

                encoder.finish();

                size = bos.toByteArray().length;
            }
            // Released only after the shrink loop, since every retry reads the frames again.
            gifFromFile.recycle();

            File outputFile = new File(outputPath);
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            try {
                outputStream.write(bos.toByteArray());
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            JSONObject result = new JSONObject();
            result.put("path", outputPath);
            result.put("length", bos.toByteArray().length);
            // Resolves with a string, so JavaScript parses it to read path and length.
            promise.resolve(result.toString());
            bos.close();
        } catch (Exception e) {
            // Any failure, including an unreadable GIF, rejects with the exception's message.
            promise.reject(e.getLocalizedMessage());
        }
    }

    /**
     * Copies in 1 KB chunks and returns false instead of throwing when opening, reading or writing
     * fails. Both streams are closed whether or not the copy succeeded, and close errors are only
     * printed.
     */
    static public boolean copyFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        boolean rc;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of file, which ends the loop.
            while ((length = inStream.read(buffer)) > 0)
                outStream.write(buffer, 0, length);

            rc = true;
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
                if (outStream != null)
                    outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return rc;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
