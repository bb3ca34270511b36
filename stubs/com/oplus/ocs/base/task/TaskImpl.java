// Stand-in for com.oplus.ocs.base.task (OPPO OCS base task library): a Task completed once by
// setResult. Listeners run on the completing thread; one added after completion runs at once.
// The wear-engine SDK reports failures as results, so nothing here fails a task.
package com.oplus.ocs.base.task;

import java.util.ArrayList;
import java.util.List;

public class TaskImpl<T> extends Task<T> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private T result;

    public void setResult(T value) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            result = value;
            run = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : run) {
            r.run();
        }
    }

    private Task<T> whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return this;
            }
        }
        r.run();
        return this;
    }

    @Override
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenComplete(() -> listener.onSuccess(result));
    }

    @Override
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    @Override
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete;
    }
}
