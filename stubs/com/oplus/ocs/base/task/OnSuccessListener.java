// Stand-in for com.oplus.ocs.base.task (OPPO OCS base task library): success callback.
package com.oplus.ocs.base.task;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
