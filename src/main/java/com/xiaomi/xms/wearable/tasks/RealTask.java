/*
 * A one-shot task whose state is guarded by a single lock object and written by
 * TaskCompletionSource. Callbacks added before completion are queued in listeners and invoked once
 * by notifyCompletion; callbacks added afterwards run at once on the calling thread. Success and
 * failure listeners are wrapped as SuccessResult and FailureResult, which dispatch to their
 * executors. Cancellation is never reported.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class RealTask<TResult> extends Task<TResult> {
    public final Object lock = new Object();
    public boolean completed;
    public ArrayList<ExecuteResult<TResult>> listeners = new ArrayList<>();
    public TResult result;
    public Exception exception;

    @Override
    public final Task<TResult> addOnFailureListener(OnFailureListener failureListener) {
        // Without an executor, listeners use the executor from TaskExecutors.DEFAULT.
        return this.addOnFailureListener(TaskExecutors.DEFAULT.executor, failureListener);
    }

    @Override
    public final Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> successListener) {
        return this.addOnSuccessListener(TaskExecutors.DEFAULT.executor, successListener);
    }

    /**
     * The completion check and the queueing happen under one lock, so a callback is either queued
     * before notifyCompletion drains the list or sees the task complete; in the latter case it is
     * invoked outside the lock.
     */
    public final Task<TResult> addExecuteResult(ExecuteResult<TResult> callback) {
        boolean isCompleted;

        synchronized (lock) {
            isCompleted = this.isComplete();
            if (!isCompleted) {
                listeners.add(callback);
            }
        }

        if (isCompleted) {
            callback.onComplete(this);
        }
        return this;
    }

    public final void notifyCompletion() {
        synchronized (lock) {
            for (ExecuteResult<TResult> callback : this.listeners) {
                try {
                    callback.onComplete(this);
                } catch (RuntimeException runtimeException) {
                    throw runtimeException;
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }

            // Dropping the list after draining is harmless because completed is already true, so
            // addExecuteResult never adds to it again.
            this.listeners = null;
            return;
        }
    }

    @Override
    public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener failureListener) {
        return this.addExecuteResult(new FailureResult(executor, failureListener));
    }

    @Override
    public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> successListener) {
        return this.addExecuteResult(new SuccessResult(executor, successListener));
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return this.exception;
        }
    }

    @Override
    public final TResult getResult() {
        synchronized (lock) {
            if (this.exception != null) {
                // A stored failure is rethrown wrapped in a RuntimeException; before completion
                // the result is still null.
                throw new RuntimeException(this.exception);
            } else {
                return this.result;
            }
        }
    }

    @Override
    public final <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        synchronized (this.lock) {
            // An exception of the requested type is rethrown as is; any other failure is wrapped
            // in an unchecked exception.
            if (exceptionType.isInstance(this.exception)) {
                throw exceptionType.cast(this.exception);
            } else if (this.exception != null) {
                throw new RuntimeException(this.exception);
            } else {
                return this.result;
            }
        }
    }

    @Override
    public final boolean isCanceled() {
        return false;
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            return this.completed && !this.isCanceled() && this.exception == null;
        }
    }
}
