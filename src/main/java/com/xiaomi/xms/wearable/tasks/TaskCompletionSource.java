/*
 * Owns a RealTask and completes it once, with either a result or an exception, waking its queued
 * callbacks.
 */
package com.xiaomi.xms.wearable.tasks;

/**
 * Completes the backing task with a result or an exception.
 */
public class TaskCompletionSource<TResult> {
    public final RealTask<TResult> task = new RealTask<>();

    public final void setException(final Exception exception) {
        synchronized (task.lock) {
            // Only the first completion counts; later setResult or setException calls return
            // without changing the task.
            if (task.completed) {
                return;
            } else {
                task.completed = true;
                task.exception = exception;
                // Queued callbacks are invoked while the task lock is still held.
                task.notifyCompletion();
            }
        }
    }

    public final void setResult(TResult result) {
        synchronized (task.lock) {
            if (task.completed) {
                return;
            } else {
                task.completed = true;
                task.result = result;
                task.notifyCompletion();
            }
        }
    }
}
