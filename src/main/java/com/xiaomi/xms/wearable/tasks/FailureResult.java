/*
 * Adapts an OnFailureListener to task completion: when a finished task has failed and was not
 * canceled, the listener receives the task's exception on the given executor.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.Executor;

public class FailureResult<TResult> implements ExecuteResult<TResult> {
    public final Object lock = new Object();
    public OnFailureListener failureListener;
    public Executor executor;

    public FailureResult(Executor executor, OnFailureListener onFailureListener) {
        this.failureListener = onFailureListener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Successful tasks are ignored, so the listener runs only on failure; this check is made
        // on the completing thread before handing off to the executor.
        if (!task.isSuccessful() && !task.isCanceled()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        OnFailureListener listener = failureListener;
                        if (listener != null) {
                            listener.onFailure(task.getException());
                        }
                        return;
                    }
                }
            });
        }
    }
}
