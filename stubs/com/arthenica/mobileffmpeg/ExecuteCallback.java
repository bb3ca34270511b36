// Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica:mobile-ffmpeg, Android-native only);
// see FFmpeg.java.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
