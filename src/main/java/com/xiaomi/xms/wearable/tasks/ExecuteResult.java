package com.xiaomi.xms.wearable.tasks;

/**
 * Called once when a task completes, whatever its outcome.
 */
public interface ExecuteResult<TResult> {
    void onComplete(Task<TResult> task);
}
