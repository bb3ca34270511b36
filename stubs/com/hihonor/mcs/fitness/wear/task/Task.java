// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): the outcome of a WearKit call. The stand-in settles
// each task when the call returns; listeners run on the main thread, as WearKit's do.
package com.hihonor.mcs.fitness.wear.task;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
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

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) {
            MAIN.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            MAIN.post(() -> listener.onFailure(error));
        }
        return this;
    }
}
