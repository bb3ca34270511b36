package com.ralveza.rn;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF89a: a logical screen of setSize (or of the first frame), a NETSCAPE2.0
 * loop extension, and per frame a graphic control extension with the current delay, an image
 * descriptor with a local colour table of at most 256 colours (median cut) and LZW image data.
 * finish() writes the trailer and flushes without closing the stream; a later start() begins a
 * new GIF, which may have a new size.
 */
public class AnimatedGifEncoder {
    private OutputStream out;
    private int width;
    private int height;
    private boolean sizeSet;
    private boolean firstFrame;
    private boolean started;
    // Hundredths of a second, applied to frames added after setFrameRate.
    private int delay;

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        sizeSet = false;
        firstFrame = true;
        try {
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    /**
     * Ignored once the first frame of a GIF is written: all frames share one size.
     */
    public void setSize(int w, int h) {
        if (started && !firstFrame) {
            return;
        }
        width = Math.max(1, w);
        height = Math.max(1, h);
        sizeSet = true;
    }

    /**
     * 10 fps gives a delay of 10 hundredths. 0 leaves the delay unchanged; Infinity gives 0.
     */
    public void setFrameRate(float fps) {
        if (fps != 0f) {
            delay = Math.round(100f / fps);
        }
    }

    public boolean addFrame(Bitmap im) {
        if (im == null || !started) {
            return false;
        }
        try {
            if (!sizeSet) {
                setSize(im.getWidth(), im.getHeight());
            }
            if (firstFrame) {
                writeScreen();
                firstFrame = false;
            }
            int[] argb = new int[width * height];
            im.getPixels(argb, 0, width, 0, 0, Math.min(width, im.getWidth()), Math.min(height, im.getHeight()));
            byte[] pixels = new byte[argb.length];
            byte[] palette = new byte[256 * 3];
            int colours = quantize(argb, pixels, palette);
            int bits = 1;
            while ((1 << bits) < colours) {
                bits++;
            }
            // Graphic control extension: no disposal, no transparency, the delay.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // Image descriptor with a local colour table of 2^bits entries.
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x80 | (bits - 1));
            out.write(palette, 0, 3 << bits);
            writeLzw(pixels, Math.max(2, bits));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        started = false;
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeScreen() throws IOException {
        writeShort(width);
        writeShort(height);
        // No global colour table, background 0, square pixels.
        out.write(new byte[]{0, 0, 0});
        // NETSCAPE2.0 application extension: loop forever.
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        writeString("NETSCAPE2.0");
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    /**
     * Median cut over 5-bit-per-channel bins: the box with the widest channel range is split at
     * its pixel median until there are 256 boxes or none can be split. Each palette entry is the
     * mean colour of its box. Returns the number of colours.
     */
    private static int quantize(int[] argb, byte[] pixels, byte[] palette) {
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int c : argb) {
            int k = key(c);
            count[k]++;
            sum[3 * k] += (c >> 16) & 255;
            sum[3 * k + 1] += (c >> 8) & 255;
            sum[3 * k + 2] += c & 255;
        }
        int n = 0;
        int[] bins = new int[32768];
        for (int k = 0; k < 32768; k++) {
            if (count[k] > 0) {
                bins[n++] = k;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        boxes.add(box(bins, 0, n));
        while (boxes.size() < 256) {
            int best = -1;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i)[2] > 0 && (best < 0 || boxes.get(i)[2] > boxes.get(best)[2])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            int[] b = boxes.get(best);
            int shift = b[3];
            int[] keys = new int[b[1] - b[0]];
            long total = 0;
            for (int j = b[0]; j < b[1]; j++) {
                keys[j - b[0]] = (((bins[j] >> shift) & 31) << 15) | bins[j];
                total += count[bins[j]];
            }
            Arrays.sort(keys);
            long seen = 0;
            int m = b[0];
            for (int j = b[0]; j < b[1]; j++) {
                bins[j] = keys[j - b[0]] & 0x7FFF;
                if (seen * 2 < total) {
                    seen += count[bins[j]];
                    m = j + 1;
                }
            }
            m = Math.max(b[0] + 1, Math.min(b[1] - 1, m));
            boxes.set(best, box(bins, b[0], m));
            boxes.add(box(bins, m, b[1]));
        }
        int[] map = new int[32768];
        for (int i = 0; i < boxes.size(); i++) {
            long r = 0, g = 0, bl = 0, c = 0;
            for (int j = boxes.get(i)[0]; j < boxes.get(i)[1]; j++) {
                int k = bins[j];
                map[k] = i;
                r += sum[3 * k];
                g += sum[3 * k + 1];
                bl += sum[3 * k + 2];
                c += count[k];
            }
            palette[3 * i] = (byte) (r / c);
            palette[3 * i + 1] = (byte) (g / c);
            palette[3 * i + 2] = (byte) (bl / c);
        }
        for (int p = 0; p < argb.length; p++) {
            pixels[p] = (byte) map[key(argb[p])];
        }
        return boxes.size();
    }

    private static int key(int c) {
        return (((c >> 19) & 31) << 10) | (((c >> 11) & 31) << 5) | ((c >> 3) & 31);
    }

    /**
     * {start, end, widest channel range (0 if it cannot be split), shift of that channel}.
     */
    private static int[] box(int[] bins, int start, int end) {
        int[] b = {start, end, 0, 0};
        for (int shift = 0; shift <= 10 && end - start > 1; shift += 5) {
            int lo = 31, hi = 0;
            for (int j = start; j < end; j++) {
                int v = (bins[j] >> shift) & 31;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            if (hi - lo > b[2]) {
                b[2] = hi - lo;
                b[3] = shift;
            }
        }
        return b;
    }

    // LZW state: bits waiting to be written and the current data sub-block.
    private int bitBuffer;
    private int bitCount;
    private final byte[] block = new byte[255];
    private int blockLength;

    private void writeLzw(byte[] pixels, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        // (prefix code << 8 | pixel) -> code; 0 means absent.
        int[] table = new int[4096 << 8];
        bitBuffer = 0;
        bitCount = 0;
        blockLength = 0;
        writeCode(clear, codeSize);
        int prefix = pixels[0] & 255;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 255;
            int code = table[(prefix << 8) | k];
            if (code != 0) {
                prefix = code;
                continue;
            }
            writeCode(prefix, codeSize);
            if (next < 4096) {
                table[(prefix << 8) | k] = next++;
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                writeCode(clear, codeSize);
                Arrays.fill(table, 0);
                next = end + 1;
                codeSize = minCodeSize + 1;
            }
            prefix = k;
        }
        writeCode(prefix, codeSize);
        writeCode(end, codeSize);
        if (bitCount > 0) {
            writeByte(bitBuffer & 255);
        }
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
        }
        out.write(0);
    }

    private void writeCode(int code, int size) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 255);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 255);
        out.write((value >> 8) & 255);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }
}
