package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs task bodies off the caller's thread. One worker keeps calls in the order they were made,
 * so a listener registration reaches the service before a later send.
 */
class TaskExecuteImpl {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xms-wearable-task");
        thread.setDaemon(true);
        return thread;
    });

    static <TResult> void execute(TaskRunnable<TResult> runnable, TaskCompletionSource<TResult> source) {
        WORKER.execute(new TaskExecuteImpl$1(runnable, source));
    }
}
