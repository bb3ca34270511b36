package com.xiaomi.xms.wearable.tasks;

import android.os.RemoteException;

/**
 * A runnable whose work may throw RemoteException; failures are rethrown unchecked.
 */
public abstract class TaskRunnable<TResult> implements Runnable {
    public TaskCompletionSource<TResult> completionSource;

    public abstract void execute() throws RemoteException;

    @Override
    public final void run() {
        // A checked RemoteException or any other exception is wrapped in RuntimeException, because
        // Runnable.run cannot declare it.
        try {
            this.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
