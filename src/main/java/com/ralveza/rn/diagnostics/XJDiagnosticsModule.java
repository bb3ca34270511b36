/*
 * Records a diagnostics session for a React Native app as newline-delimited JSON under the app's
 * files directory. startSession opens the file and starts a worker HandlerThread that samples CPU
 * from /proc, memory and frame/lag counters on a fixed interval, while the main thread runs a lag
 * probe and a Choreographer frame callback that log lag and jank events. Events go through
 * writeEvent, which hands them to the worker, and writeEventNow, which appends one JSON line under
 * sessionLock. stopSession or bridge teardown writes a stop event, closes the file and quits the
 * worker; exportSession shares the current or latest file.
 */
package com.ralveza.rn.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge module whose session state lives in plain fields; lifecycle changes happen under
 * sessionLock, while the periodic callbacks check only the atomic running flag before they touch
 * counters or write.
 */
public class XJDiagnosticsModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "XJDiagnosticsModule";
    /**
     * Defaults used when startSession options omit a key; applyOptions clamps supplied values to
     * per-key minimums.
     */
    private static final long DEFAULT_SAMPLE_INTERVAL_MS = 1000;
    private static final long DEFAULT_MAIN_LAG_THRESHOLD_MS = 100;
    private static final long DEFAULT_JANK_THRESHOLD_MS = 24;
    private static final int DEFAULT_TOP_THREADS = 5;
    /**
     * Values of the "type" field in each NDJSON line; the lag and jank callbacks use their own
     * literal types.
     */
    private static final String EVENT_SESSION_START = "session_start";
    private static final String EVENT_SAMPLE = "sample";
    private static final String EVENT_MARK = "mark";
    private static final String EVENT_SESSION_STOP = "session_stop";

    /**
     * Guards the writer, the worker thread and handler and the session fields across bridge calls,
     * and serialises every line appended to the file.
     */
    private final Object sessionLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Atomic so the sampling, lag and frame callbacks can stop themselves without taking
     * sessionLock; stopLocked flips it to false before anything else is torn down.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Non-null only while a session file is open; closeWriterQuietly nulls it, after which
     * writeEventNow drops events silently.
     */
    private BufferedWriter writer;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private File currentFile;
    private String currentSessionId;
    private long startedAtMs;
    private long sampleIntervalMs = DEFAULT_SAMPLE_INTERVAL_MS;
    private long mainLagThresholdMs = DEFAULT_MAIN_LAG_THRESHOLD_MS;
    private long jankThresholdMs = DEFAULT_JANK_THRESHOLD_MS;
    private int topThreadCount = DEFAULT_TOP_THREADS;
    /**
     * Counters reset in startSession and reported both inside sample events and by statusMap; they
     * keep their last values after a stop until the next start.
     */
    private long sampleCount;
    private long maxMainLagMs;
    /**
     * Uptime at which the main-thread lag probe is next expected to run; zero means the probe has
     * not yet run once in this session.
     */
    private long mainLagExpectedAtMs;
    private long jankFrameCount;
    private long totalFrameCount;
    /**
     * Timestamp of the previous frame in nanoseconds; zero means the next frame only seeds it and
     * is not counted.
     */
    private long lastFrameNanos;
    /**
     * CPU readings from the previous sample, used as the baseline for the next sample's deltas;
     * null or empty at session start, so the first sample reports zero process CPU.
     */
    private ProcSnapshot lastProcSnapshot;
    private Map<Integer, ThreadSnapshot> lastThreadSnapshots = new HashMap<>();

    private final Runnable sampleRunnable = new Runnable() {
        @Override
        public void run() {
            // A sample queued before stopLocked cleared the handler can still run once; this check
            // keeps it from writing after the stop.
            if (!running.get()) {
                return;
            }
            writeSample();
            // Read once into a local because stopLocked nulls the field from another thread.
            // Re-posting after the work means the real period is the interval plus the time a
            // sample takes. A handler on another looper belongs to a session started since this
            // worker's was stopped, which runs its own loop, so this one ends.
            Handler localHandler = workerHandler;
            if (localHandler != null && running.get() && localHandler.getLooper() == Looper.myLooper()) {
                localHandler.postDelayed(this, sampleIntervalMs);
            }
        }
    };

    /**
     * Detects main-thread stalls by posting itself every interval and measuring how late it
     * actually runs. Example: interval 1000 ms, expected at uptime 5000, runs at 5130, so lag is
     * 130 ms, which raises maxMainLagMs and, being at least the default 100 ms threshold, writes a
     * main_thread_lag event.
     */
    private final Runnable mainLagRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running.get()) {
                return;
            }
            long nowMs = SystemClock.uptimeMillis();
            // The first run in a session only sets the expectation, so no lag is measured before a
            // baseline exists.
            if (mainLagExpectedAtMs > 0) {
                // Clamped at zero in case the handler fires marginally early.
                long lagMs = Math.max(0, nowMs - mainLagExpectedAtMs);
                if (lagMs > maxMainLagMs) {
                    maxMainLagMs = lagMs;
                }
                if (lagMs >= mainLagThresholdMs) {
                    JSONObject event = baseEvent("main_thread_lag");
                    putQuietly(event, "lagMs", lagMs);
                    putQuietly(event, "thresholdMs", mainLagThresholdMs);
                    writeEvent(event);
                }
            }
            // Expected time is taken from this run's own timestamp, so one long stall is reported
            // once rather than inflating every later measurement.
            mainLagExpectedAtMs = nowMs + sampleIntervalMs;
            mainHandler.postDelayed(this, sampleIntervalMs);
        }
    };

    /**
     * Runs on the main thread's Choreographer each frame and measures the gap between consecutive
     * frame timestamps.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running.get()) {
                // Clearing the baseline here means a later session does not measure a gap that
                // spans the idle period.
                lastFrameNanos = 0;
                return;
            }
            if (lastFrameNanos > 0) {
                // Integer division truncates to whole milliseconds. Example: a gap of 33,400,000
                // ns gives 33 ms, which meets the default 24 ms threshold and counts as jank;
                // 16,600,000 ns gives 16 ms and does not.
                long frameMs = (frameTimeNanos - lastFrameNanos) / 1000000L;
                totalFrameCount++;
                if (frameMs >= jankThresholdMs) {
                    jankFrameCount++;
                    JSONObject event = baseEvent("frame_jank");
                    putQuietly(event, "frameMs", frameMs);
                    putQuietly(event, "thresholdMs", jankThresholdMs);
                    putQuietly(event, "totalFrames", totalFrameCount);
                    putQuietly(event, "jankFrames", jankFrameCount);
                    writeEvent(event);
                }
            }
            lastFrameNanos = frameTimeNanos;
            // Frame callbacks fire once, so it must re-register every frame to keep measuring.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public XJDiagnosticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Resolves with the current status instead of starting a second session if one is already
     * running; a start failure rolls back through stopLocked and rejects.
     */
    @ReactMethod
    public void startSession(ReadableMap options, Promise promise) {
        synchronized (sessionLock) {
            if (running.get()) {
                promise.resolve(statusMap("already_running"));
                return;
            }
            try {
                // Options are applied before the id and file are created, so statusMap and every
                // event in this session see the new interval and thresholds.
                applyOptions(options);
                File dir = getDiagnosticsDir();
                if (!dir.exists() && !dir.mkdirs()) {
                    promise.reject("E_DIAGNOSTICS_DIR", "Unable to create diagnostics directory");
                    return;
                }
                currentSessionId = createSessionId();
                currentFile = new File(dir, currentSessionId + ".ndjson");
                // Opened in append mode; the id carries a timestamp and random suffix, so in
                // practice each session gets a new file.
                writer = new BufferedWriter(new FileWriter(currentFile, true));
                workerThread = new HandlerThread("xj-diagnostics");
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
                startedAtMs = System.currentTimeMillis();
                sampleCount = 0;
                jankFrameCount = 0;
                totalFrameCount = 0;
                maxMainLagMs = 0;
                mainLagExpectedAtMs = 0;
                lastFrameNanos = 0;
                lastProcSnapshot = null;
                lastThreadSnapshots = new HashMap<>();
                // Set only after every resource exists, so callbacks never see running true while
                // the writer or worker is still null.
                running.set(true);

                // Posted to the worker before sampleRunnable on the same looper, so session_start
                // is always the first line, ahead of sample 0.
                writeEvent(baseEvent(EVENT_SESSION_START));
                workerHandler.post(sampleRunnable);
                mainHandler.post(mainLagRunnable);
                // The frame callback is registered from the main thread because
                // Choreographer.getInstance returns the calling thread's instance; the running
                // check skips it if the session stopped before this runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running.get()) {
                            Choreographer.getInstance().postFrameCallback(frameCallback);
                        }
                    }
                });
                promise.resolve(statusMap("started"));
            } catch (Exception e) {
                stopLocked("start_failed");
                promise.reject("E_DIAGNOSTICS_START", e);
            }
        }
    }

    /**
     * Safe to call when idle: stopLocked then writes no stop event but still returns a status map
     * carrying the reason "stopped".
     */
    @ReactMethod
    public void stopSession(Promise promise) {
        synchronized (sessionLock) {
            WritableMap result = stopLocked("stopped");
            promise.resolve(result);
        }
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        synchronized (sessionLock) {
            promise.resolve(statusMap(running.get() ? "running" : "idle"));
        }
    }

    /**
     * Flushes under the lock so buffered lines reach disk, then shares the file outside the lock.
     * With no session file it falls back to the newest file on disk, so a stopped session can
     * still be exported.
     */
    @ReactMethod
    public void exportSession(Promise promise) {
        File file;
        synchronized (sessionLock) {
            flushWriterQuietly();
            file = currentFile;
            if (file == null) {
                file = findLatestSessionFile();
            }
        }
        if (file == null || !file.exists()) {
            promise.reject("E_DIAGNOSTICS_EXPORT", "No diagnostics session file found");
            return;
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The subject and text carry the file name and absolute path alongside the attached
            // content URI.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "XJ diagnostics " + file.getName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, "XJ diagnostics log: " + file.getAbsolutePath());

            // FileProvider throws if the authority is not configured or the file lies outside its
            // configured paths; that lands in the catch and is resolved as share_failed.
            Uri exportUri = FileProvider.getUriForFile(
                    getReactApplicationContext(),
                    getReactApplicationContext().getPackageName() + ".provider",
                    file
            );
            shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
            // Setting ClipData as well as EXTRA_STREAM lets the read-permission flag reach the
            // receiving app.
            shareIntent.setClipData(ClipData.newUri(getReactApplicationContext().getContentResolver(), file.getName(), exportUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(shareIntent, "Export diagnostics");
            // NEW_TASK is required when the fallback starts the chooser from the application
            // context, which has no activity task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.startActivity(chooser);
            } else {
                getReactApplicationContext().startActivity(chooser);
            }

            WritableMap status = Arguments.createMap();
            status.putString("status", "share_opened");
            status.putString("path", file.getAbsolutePath());
            status.putString("uri", exportUri.toString());
            status.putBoolean("running", running.get());
            promise.resolve(status);
        } catch (Exception e) {
            WritableMap status = Arguments.createMap();
            status.putString("status", "share_failed");
            status.putString("path", file.getAbsolutePath());
            status.putString("error", e.getMessage());
            promise.resolve(status);
        }
    }

    /**
     * Records a named marker with an optional payload into the running session. A blank name is
     * rejected; when no session runs the call resolves as "ignored" instead of failing.
     */
    @ReactMethod
    public void mark(String name, ReadableMap payload, Promise promise) {
        if (name == null || name.trim().length() == 0) {
            promise.reject("E_DIAGNOSTICS_MARK", "mark name is required");
            return;
        }
        if (!running.get()) {
            WritableMap result = Arguments.createMap();
            result.putString("status", "ignored");
            result.putBoolean("running", false);
            promise.resolve(result);
            return;
        }
        JSONObject event = baseEvent(EVENT_MARK);
        putQuietly(event, "name", name);
        if (payload != null) {
            // The payload is converted recursively into JSON here on the calling thread, before
            // the event is handed to the worker.
            putQuietly(event, "payload", readableMapToJson(payload));
        }
        writeEvent(event);

        WritableMap result = Arguments.createMap();
        result.putString("status", "recorded");
        result.putBoolean("running", true);
        promise.resolve(result);
    }

    /**
     * Stops any session when the React instance goes away, so the worker thread and file handle
     * are released and the file ends with a stop event.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        synchronized (sessionLock) {
            stopLocked("catalyst_destroy");
        }
        super.onCatalystInstanceDestroy();
    }

    /**
     * Minimums: sample interval 200 ms, both thresholds 16 ms, top threads 1, with the thread
     * count also capped at 20.
     */
    private void applyOptions(ReadableMap options) {
        sampleIntervalMs = getLongOption(options, "sampleIntervalMs", DEFAULT_SAMPLE_INTERVAL_MS, 200);
        mainLagThresholdMs = getLongOption(options, "mainLagThresholdMs", DEFAULT_MAIN_LAG_THRESHOLD_MS, 16);
        jankThresholdMs = getLongOption(options, "jankThresholdMs", DEFAULT_JANK_THRESHOLD_MS, 16);
        long topThreads = getLongOption(options, "topThreads", DEFAULT_TOP_THREADS, 1);
        // The cast is harmless because the cap below keeps the value small; for example topThreads
        // 50 becomes 20 and 0 becomes 1.
        topThreadCount = (int) topThreads;
        if (topThreadCount > 20) {
            topThreadCount = 20;
        }
    }

    /**
     * Numbers arrive from JavaScript as doubles, so the value is read with getDouble and
     * truncated. Example: 150.9 for sampleIntervalMs becomes 150, then the 200 minimum lifts it to
     * 200. A missing, null or non-numeric value returns the fallback without the minimum applied.
     */
    private long getLongOption(ReadableMap options, String key, long fallback, long minValue) {
        if (options == null || !options.hasKey(key) || options.isNull(key)) {
            return fallback;
        }
        try {
            return Math.max(minValue, (long) options.getDouble(key));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Must be called with sessionLock held. Each step tolerates an already-stopped module, so it
     * is used for normal stops, teardown and rollback after a failed start.
     */
    private WritableMap stopLocked(String reason) {
        boolean wasRunning = running.getAndSet(false);
        mainHandler.removeCallbacks(mainLagRunnable);
        // Removal is posted because frameCallback was registered on the main thread's
        // Choreographer, and getInstance from this thread would return a different instance.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().removeFrameCallback(frameCallback);
            }
        });
        if (workerHandler != null) {
            // Dropping queued samples and pending writes here is why the stop event below is
            // written directly instead of through writeEvent.
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (wasRunning) {
            // Only a session that was actually running gets a session_stop line.
            writeEventNow(baseEvent(EVENT_SESSION_STOP, reason));
        }
        flushWriterQuietly();
        closeWriterQuietly();
        if (workerThread != null) {
            // quitSafely lets the looper finish after the queue drains; the queue was just
            // emptied, so the thread ends promptly.
            workerThread.quitSafely();
            workerThread = null;
        }
        workerHandler = null;
        return statusMap(reason);
    }

    /**
     * Runs on the worker thread. The previous snapshots are still in place while deltas are
     * computed and are replaced only after the event is built, so each sample compares against
     * exactly one earlier reading.
     */
    private void writeSample() {
        ProcSnapshot procSnapshot = readProcSnapshot();
        List<ThreadSnapshot> threadSnapshots = readThreadSnapshots();
        JSONObject event = baseEvent(EVENT_SAMPLE);
        putQuietly(event, "sampleIndex", sampleCount++);
        putQuietly(event, "processCpuPercent", calculateProcessCpuPercent(procSnapshot));
        putQuietly(event, "threads", topThreadsJson(threadSnapshots));
        putQuietly(event, "memory", memoryJson());
        putQuietly(event, "mainThread", mainThreadJson());
        putQuietly(event, "frames", frameStatsJson());
        writeEvent(event);
        lastProcSnapshot = procSnapshot;
        // topThreadsJson sorted the list in place, but the map is keyed by thread id, so the order
        // does not matter.
        lastThreadSnapshots = mapThreadSnapshots(threadSnapshots);
    }

    private JSONObject baseEvent(String type) {
        return baseEvent(type, null);
    }

    /**
     * Carries both wall-clock time and elapsedRealtime, which keeps increasing even if the wall
     * clock is changed.
     */
    private JSONObject baseEvent(String type, String reason) {
        JSONObject event = new JSONObject();
        putQuietly(event, "type", type);
        putQuietly(event, "sessionId", currentSessionId);
        putQuietly(event, "timestampMs", System.currentTimeMillis());
        putQuietly(event, "elapsedRealtimeMs", SystemClock.elapsedRealtime());
        if (reason != null) {
            putQuietly(event, "reason", reason);
        }
        return event;
    }

    /**
     * When called from any thread other than the worker, the write is posted to the worker so file
     * I/O stays off the caller and lines keep posting order relative to samples. With no worker
     * handler, or on the worker itself, the write happens immediately.
     */
    private void writeEvent(final JSONObject event) {
        Handler localHandler = workerHandler;
        if (localHandler != null && Looper.myLooper() != localHandler.getLooper()) {
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    writeEventNow(event);
                }
            });
            return;
        }
        writeEventNow(event);
    }

    /**
     * Flushing after every line keeps the file on disk current for export and for the size
     * reported by statusMap, at the cost of one flush per event.
     */
    private void writeEventNow(JSONObject event) {
        synchronized (sessionLock) {
            if (writer == null) {
                return;
            }
            try {
                writer.write(event.toString());
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                // Write failures are ignored.
            }
        }
    }

    /**
     * WritableMap has no long type, so long counters and times are sent as doubles. Path and size
     * appear only once a session file has been created in this module instance.
     */
    private WritableMap statusMap(String status) {
        WritableMap map = Arguments.createMap();
        map.putString("status", status);
        map.putBoolean("running", running.get());
        map.putString("sessionId", currentSessionId);
        map.putDouble("startedAtMs", startedAtMs);
        map.putDouble("sampleIntervalMs", sampleIntervalMs);
        map.putDouble("sampleCount", sampleCount);
        map.putDouble("jankFrameCount", jankFrameCount);
        map.putDouble("totalFrameCount", totalFrameCount);
        map.putDouble("maxMainLagMs", maxMainLagMs);
        if (currentFile != null) {
            map.putString("path", currentFile.getAbsolutePath());
            map.putDouble("fileSizeBytes", currentFile.exists() ? currentFile.length() : 0);
        }
        return map;
    }

    /**
     * All sizes are reported in kilobytes. Java heap used is total minus free memory in the
     * runtime's current heap, not its maximum.
     */
    private JSONObject memoryJson() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        JSONObject memory = new JSONObject();
        putQuietly(memory, "totalPssKb", memoryInfo.getTotalPss());
        putQuietly(memory, "totalPrivateDirtyKb", memoryInfo.getTotalPrivateDirty());
        putQuietly(memory, "totalSharedDirtyKb", memoryInfo.getTotalSharedDirty());
        putQuietly(memory, "nativeHeapAllocatedKb", Debug.getNativeHeapAllocatedSize() / 1024L);
        putQuietly(memory, "nativeHeapSizeKb", Debug.getNativeHeapSize() / 1024L);
        Runtime runtime = Runtime.getRuntime();
        putQuietly(memory, "javaHeapUsedKb", (runtime.totalMemory() - runtime.freeMemory()) / 1024L);
        putQuietly(memory, "javaHeapMaxKb", runtime.maxMemory() / 1024L);

        ActivityManager activityManager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo systemInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(systemInfo);
            putQuietly(memory, "systemAvailMemKb", systemInfo.availMem / 1024L);
            putQuietly(memory, "systemLowMemory", systemInfo.lowMemory);
        }
        return memory;
    }

    private JSONObject mainThreadJson() {
        JSONObject mainThread = new JSONObject();
        putQuietly(mainThread, "maxLagMs", maxMainLagMs);
        putQuietly(mainThread, "lagThresholdMs", mainLagThresholdMs);
        return mainThread;
    }

    private JSONObject frameStatsJson() {
        JSONObject frames = new JSONObject();
        putQuietly(frames, "total", totalFrameCount);
        putQuietly(frames, "jank", jankFrameCount);
        putQuietly(frames, "jankThresholdMs", jankThresholdMs);
        return frames;
    }

    /**
     * Process ticks over the change in the aggregate "cpu " line of /proc/stat, which sums time
     * across all CPUs, so the percent is a share of total machine capacity. Example: 30 process
     * ticks over 800 total ticks gives 3.75. Returns 0 for the first sample or any non-positive
     * delta.
     */
    private double calculateProcessCpuPercent(ProcSnapshot current) {
        if (current == null || lastProcSnapshot == null) {
            return 0;
        }
        long procDelta = current.processTicks - lastProcSnapshot.processTicks;
        long totalDelta = current.totalTicks - lastProcSnapshot.totalTicks;
        if (procDelta <= 0 || totalDelta <= 0) {
            return 0;
        }
        return round2((procDelta * 100.0) / totalDelta);
    }

    /**
     * Orders threads by CPU ticks used since the previous sample, busiest first, and emits at most
     * topThreadCount entries. A thread missing from the previous map is compared against zero, so
     * its whole cumulative tick count counts as its delta.
     */
    private JSONArray topThreadsJson(List<ThreadSnapshot> threads) {
        final Map<Integer, ThreadSnapshot> previous = lastThreadSnapshots;
        Collections.sort(threads, new Comparator<ThreadSnapshot>() {
            @Override
            public int compare(ThreadSnapshot left, ThreadSnapshot right) {
                long leftDelta = left.cpuTicks - getPreviousTicks(previous, left.tid);
                long rightDelta = right.cpuTicks - getPreviousTicks(previous, right.tid);
                return Long.compare(rightDelta, leftDelta);
            }
        });

        JSONArray result = new JSONArray();
        int count = Math.min(topThreadCount, threads.size());
        for (int i = 0; i < count; i++) {
            ThreadSnapshot thread = threads.get(i);
            long previousTicks = getPreviousTicks(previous, thread.tid);
            JSONObject item = new JSONObject();
            putQuietly(item, "tid", thread.tid);
            putQuietly(item, "name", thread.name);
            putQuietly(item, "state", thread.state);
            putQuietly(item, "cpuTicks", thread.cpuTicks);
            // Clamped at zero in case a thread id now belongs to a thread with fewer ticks than
            // the one previously seen under that id.
            putQuietly(item, "cpuDeltaTicks", Math.max(0, thread.cpuTicks - previousTicks));
            result.put(item);
        }
        return result;
    }

    private long getPreviousTicks(Map<Integer, ThreadSnapshot> previous, int tid) {
        ThreadSnapshot snapshot = previous.get(tid);
        return snapshot == null ? 0 : snapshot.cpuTicks;
    }

    private ProcSnapshot readProcSnapshot() {
        long totalTicks = readTotalCpuTicks();
        StatFields selfStat = readStatFile(new File("/proc/self/stat"));
        // Fields 14 to 17 of /proc/self/stat: user and system time of this process plus those of
        // its waited-for children. Zero if the file cannot be parsed.
        long processTicks = selfStat == null ? 0 : selfStat.utime + selfStat.stime + selfStat.cutime + selfStat.cstime;
        return new ProcSnapshot(totalTicks, processTicks);
    }

    private long readTotalCpuTicks() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            // Only the first line is used; in /proc/stat it is the aggregate of all CPUs, and
            // per-CPU lines start with "cpu" followed by a digit.
            if (line == null || !line.startsWith("cpu ")) {
                return 0;
            }
            String[] parts = line.trim().split("\\s+");
            long total = 0;
            // Index 0 is the "cpu" label, so summing from 1 adds every time column; an unparsable
            // column adds 0.
            for (int i = 1; i < parts.length; i++) {
                total += parseLong(parts[i]);
            }
            return total;
        } catch (IOException e) {
            return 0;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Lists one stat reading per thread of this process. Entries that are not numeric ids, or
     * whose stat cannot be read because the thread exited meanwhile, are skipped.
     */
    private List<ThreadSnapshot> readThreadSnapshots() {
        File taskDir = new File("/proc/self/task");
        File[] files = taskDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        List<ThreadSnapshot> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            int tid;
            try {
                tid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            StatFields stat = readStatFile(new File(file, "stat"));
            if (stat == null) {
                continue;
            }
            // The comm file is preferred, with the name inside stat's parentheses as the fallback.
            String name = readFirstLine(new File(file, "comm"));
            if (name == null || name.length() == 0) {
                name = stat.name;
            }
            result.add(new ThreadSnapshot(tid, name, stat.state, stat.utime + stat.stime));
        }
        return result;
    }

    /**
     * Parses a /proc stat line. The name sits in parentheses and may itself contain spaces or
     * parentheses, so the last ')' marks its end, and splitting starts two characters later to
     * skip ") ".
     */
    private StatFields readStatFile(File file) {
        String line = readFirstLine(file);
        if (line == null) {
            return null;
        }
        int open = line.indexOf('(');
        int close = line.lastIndexOf(')');
        if (open < 0 || close <= open || close + 2 >= line.length()) {
            return null;
        }
        String name = line.substring(open + 1, close);
        String[] rest = line.substring(close + 2).split("\\s+");
        // After the name, rest[0] is the state (field 3), and rest[11] to rest[14] are utime,
        // stime, cutime and cstime (fields 14 to 17), so at least 15 entries are needed.
        if (rest.length <= 14) {
            return null;
        }
        String state = rest[0];
        long utime = parseLong(rest[11]);
        long stime = parseLong(rest[12]);
        long cutime = parseLong(rest[13]);
        long cstime = parseLong(rest[14]);
        return new StatFields(name, state, utime, stime, cutime, cstime);
    }

    private String readFirstLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    private Map<Integer, ThreadSnapshot> mapThreadSnapshots(List<ThreadSnapshot> threads) {
        Map<Integer, ThreadSnapshot> map = new HashMap<>();
        for (ThreadSnapshot thread : threads) {
            map.put(thread.tid, thread);
        }
        return map;
    }

    /**
     * Copies a bridge map into JSON, recursing into nested maps and arrays. Numbers always become
     * doubles, nulls become JSONObject.NULL, and a value that put rejects is dropped while the
     * remaining keys are still copied.
     */
    private JSONObject readableMapToJson(ReadableMap map) {
        JSONObject result = new JSONObject();
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            try {
                if (map.isNull(key)) {
                    result.put(key, JSONObject.NULL);
                    continue;
                }
                ReadableType type = map.getType(key);
                switch (type) {
                    case Boolean:
                        result.put(key, map.getBoolean(key));
                        break;
                    case Number:
                        result.put(key, map.getDouble(key));
                        break;
                    case String:
                        result.put(key, map.getString(key));
                        break;
                    case Map:
                        result.put(key, readableMapToJson(map.getMap(key)));
                        break;
                    case Array:
                        result.put(key, readableArrayToJson(map.getArray(key)));
                        break;
                    default:
                        result.put(key, String.valueOf(map.getDynamic(key)));
                        break;
                }
            } catch (JSONException e) {
                // Ignore malformed payload values.
            }
        }
        return result;
    }

    /**
     * Same conversion as readableMapToJson, element by element, keeping array order.
     */
    private JSONArray readableArrayToJson(ReadableArray array) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            try {
                if (array.isNull(i)) {
                    result.put(JSONObject.NULL);
                    continue;
                }
                ReadableType type = array.getType(i);
                switch (type) {
                    case Boolean:
                        result.put(array.getBoolean(i));
                        break;
                    case Number:
                        result.put(array.getDouble(i));
                        break;
                    case String:
                        result.put(array.getString(i));
                        break;
                    case Map:
                        result.put(readableMapToJson(array.getMap(i)));
                        break;
                    case Array:
                        result.put(readableArrayToJson(array.getArray(i)));
                        break;
                    default:
                        result.put(String.valueOf(array.getDynamic(i)));
                        break;
                }
            } catch (JSONException e) {
                // Ignore malformed payload values.
            }
        }
        return result;
    }

    private File getDiagnosticsDir() {
        return new File(getReactApplicationContext().getFilesDir(), "diagnostics");
    }

    /**
     * Picks the .ndjson file with the newest modification time; on a tie the first one listed
     * wins. Returns null if the directory is missing or holds no session files.
     */
    private File findLatestSessionFile() {
        File dir = getDiagnosticsDir();
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ndjson");
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        File latest = files[0];
        for (File file : files) {
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest;
    }

    /**
     * Example shape: "xjdiag-" followed by the current epoch milliseconds and the first eight
     * characters of a random UUID.
     */
    private String createSessionId() {
        return String.format(Locale.US, "xjdiag-%d-%s", System.currentTimeMillis(), UUID.randomUUID().toString().substring(0, 8));
    }

    private void flushWriterQuietly() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            // Ignore.
        }
    }

    /**
     * The writer is nulled even if close throws, so later writes are dropped instead of retrying a
     * broken stream.
     */
    private void closeWriterQuietly() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            // Ignore.
        } finally {
            writer = null;
        }
    }

    private void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Any unparsable value counts as 0, which keeps one malformed /proc field from aborting a
     * whole sample.
     */
    private long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rounds to two decimals, for example 3.14159 becomes 3.14.
     */
    private double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * A JSONException here drops only this key; the event is still written.
     */
    private void putQuietly(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // Ignore invalid values.
        }
    }

    /**
     * One thread's reading: its id, name, state and user plus system ticks.
     */
    private static class ThreadSnapshot {
        final int tid;
        final String name;
        final String state;
        final long cpuTicks;

        ThreadSnapshot(int tid, String name, String state, long cpuTicks) {
            this.tid = tid;
            this.name = name;
            this.state = state;
            this.cpuTicks = cpuTicks;
        }
    }

    /**
     * Paired totals from one moment; only the difference between two snapshots is meaningful.
     */
    private static class ProcSnapshot {
        final long totalTicks;
        final long processTicks;

        ProcSnapshot(long totalTicks, long processTicks) {
            this.totalTicks = totalTicks;
            this.processTicks = processTicks;
        }
    }

    /**
     * The fields taken from one stat line, with tick values already parsed (0 where unparsable).
     */
    private static class StatFields {
        final String name;
        final String state;
        final long utime;
        final long stime;
        final long cutime;
        final long cstime;

        StatFields(String name, String state, long utime, long stime, long cutime, long cstime) {
            this.name = name;
            this.state = state;
            this.utime = utime;
            this.stime = stime;
            this.cutime = cutime;
            this.cstime = cstime;
        }
    }
}
