/*
 * Declares the API for a pending result: state checks, the result or exception, and success or
 * failure listeners with or without an Executor. Each add method returns a Task of the same type,
 * so registrations can be chained.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous SDK call. Listeners added without an executor run on
 * TaskExecutors.DEFAULT.
 */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnFailureListener(OnFailureListener failureListener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> successListener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener failureListener);

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> successListener);

    public abstract Exception getException();

    public abstract TResult getResult();

    /**
     * The Class argument fixes X, the checked exception type that this getResult form declares.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract boolean isCanceled();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
