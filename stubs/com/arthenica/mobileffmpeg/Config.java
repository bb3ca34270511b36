// Stand-in for mobile-ffmpeg's Config (com.arthenica:mobile-ffmpeg, Android-native only and not
// served): holds the log callback and the last run's output for FFmpeg.java.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;

    static volatile LogCallback logCallback;
    static volatile String lastCommandOutput = "";

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
