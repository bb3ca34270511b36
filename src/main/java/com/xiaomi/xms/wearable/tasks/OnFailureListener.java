/*
 * Callback handed an Exception; Task registers it through addOnFailureListener.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
