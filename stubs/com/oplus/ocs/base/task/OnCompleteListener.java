// Stand-in for com.oplus.ocs.base.task (OPPO OCS base task library): completion callback.
package com.oplus.ocs.base.task;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
