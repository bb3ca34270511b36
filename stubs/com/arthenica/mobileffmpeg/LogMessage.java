// Stand-in for mobile-ffmpeg's LogMessage (com.arthenica:mobile-ffmpeg, Android-native only):
// one piece of the ffmpeg program's output; see FFmpeg.java.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
