// Stand-in for com.oplus.ocs.base.task (OPPO OCS base task library): failure callback.
package com.oplus.ocs.base.task;

public interface OnFailureListener {
    void onFailure(Exception e);
}
