/*
 * Callback handed a TResult; Task registers it through addOnSuccessListener.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
