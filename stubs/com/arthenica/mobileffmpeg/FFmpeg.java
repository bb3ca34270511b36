// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg, Android-native only and not
// served): runs the machine's ffmpeg program with the same arguments on a background thread,
// passes each piece of its output (split at \r and \n) to the log callback, keeps the whole
// output for Config.getLastCommandOutput() and hands the exit code to the execute callback.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            command.addAll(Arrays.asList(arguments));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int rc;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                InputStream in = process.getInputStream();
                ByteArrayOutputStream piece = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    output.write(b);
                    if (b != '\r' && b != '\n') {
                        piece.write(b);
                    } else if (piece.size() > 0) {
                        log(piece.toString("UTF-8"));
                        piece.reset();
                    }
                }
                if (piece.size() > 0) {
                    log(piece.toString("UTF-8"));
                }
                rc = process.waitFor();
            } catch (Exception e) {
                output.write('\n');
                byte[] message = String.valueOf(e.getMessage()).getBytes();
                output.write(message, 0, message.length);
                rc = 1;
            }
            Config.lastCommandOutput = output.toString();
            callback.apply(executionId, rc);
        }).start();
        return executionId;
    }

    private static void log(String text) {
        LogCallback logCallback = Config.logCallback;
        if (logCallback != null) {
            logCallback.apply(new LogMessage(text));
        }
    }
}
