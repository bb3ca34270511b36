package com.xiaomi.xms.wearable.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors for task listeners. DEFAULT posts to the main thread.
 */
public final class TaskExecutors {
    public static final TaskExecutors DEFAULT =
            new TaskExecutors(command -> new Handler(Looper.getMainLooper()).post(command));

    public final Executor executor;

    private TaskExecutors(Executor executor) {
        this.executor = executor;
    }
}
