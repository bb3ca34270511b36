// Stand-in for the OPPO OCS base task library (com.oplus.ocs.base.task), which no registry serves:
// a small working Task; its one implementation is TaskImpl.
package com.oplus.ocs.base.task;

public abstract class Task<T> {
    public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);

    public abstract Task<T> addOnFailureListener(OnFailureListener listener);

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract boolean isSuccessful();
}
