package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.message.IMessageListener;

/**
 * Receives the watch's messages for one registerMessageListener call and hands them to the
 * listener given there.
 */
class MessageListenerForwarder extends IMessageListener.Stub {
    public final RegisterMessageListenerTask task;

    @Override
    public final void onMessageReceived(String nodeId, byte[] data) {
        task.listener.onMessageReceived(nodeId, data);
    }

    public MessageListenerForwarder(RegisterMessageListenerTask task) {
        this.task = task;
    }
}
