/*
 * Adapts an OnSuccessListener to task completion: when a task finishes successfully and was not
 * canceled, the listener receives the task's result on the given executor.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.Executor;

public class SuccessResult<TResult> implements ExecuteResult<TResult> {
    public final Object lock = new Object();
    public OnSuccessListener<? super TResult> successListener;
    public Executor executor;

    public SuccessResult(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        this.successListener = onSuccessListener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        if (task.isSuccessful() && !task.isCanceled()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        // The listener field is read under the lock on the executor's thread, so
                        // if it is null at run time nothing is delivered.
                        OnSuccessListener<? super TResult> listener = successListener;
                        if (listener != null) {
                            listener.onSuccess(task.getResult());
                        }
                        return;
                    }
                }
            });
        }
    }
}
