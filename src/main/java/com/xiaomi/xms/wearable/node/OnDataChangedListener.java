/*
 * Callback taking a node id, a DataItem and its DataSubscribeResult.
 */
package com.xiaomi.xms.wearable.node;

public interface OnDataChangedListener {
    void onDataChanged(String nodeId, DataItem dataItem, DataSubscribeResult result);
}
