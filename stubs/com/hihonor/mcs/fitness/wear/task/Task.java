// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): the outcome of a WearKit call. The stand-in settles
// each task when the call returns; listeners run on the main thread, as WearKit's do.
package com.hihonor.mcs.fitness.wear.task;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> done(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception error) {
        return new Task<>(null, error);
    }

    /** On the main looper of this run, async as binder replies are, so no frame holds it back. */
    public static void post(Runnable r) {
        Handler.createAsync(Looper.getMainLooper()).post(r);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) {
            post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            post(() -> listener.onFailure(error));
        }
        return this;
    }
}
