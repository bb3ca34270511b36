/*
 * Callback taking a node id and a byte array of message data.
 */
package com.xiaomi.xms.wearable.message;

public interface OnMessageReceivedListener {
    void onMessageReceived(String nodeId, byte[] data);
}
