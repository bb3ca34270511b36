package com.xiaomi.xms.wearable.tasks;

/**
 * Starts a TaskRunnable and returns the task its completionSource completes.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> call(TaskRunnable<TResult> runnable) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        runnable.completionSource = source;
        TaskExecuteImpl.execute(runnable, source);
        return source.task;
    }
}
