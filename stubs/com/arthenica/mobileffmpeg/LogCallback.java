// Stand-in for mobile-ffmpeg's LogCallback (com.arthenica:mobile-ffmpeg, Android-native only);
// see FFmpeg.java.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
