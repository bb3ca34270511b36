/*
 * Settles the task that registers a message listener once the service answers. On success it
 * completes the task with no value and stores the listener on the client.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;

class MessageListenerRegistrationCallback extends IMessageCallback.Stub {
    public final RegisterMessageListenerTask task;

    @Override
    public final void onMessageSent(Status status) {
        if (status.isSuccess()) {
            this.task.completionSource.setResult(null);
            // A stored listener makes later registrations fail until a confirmed unregistration
            // clears the field.
            task.client.messageListener = task.listener;
        } else {
            Exception result = ExceptionUtil.convertStatusToException(status);
            if (result != null) {
                this.task.completionSource.setException(result);
            } else {
                this.task.completionSource.setException(new Exception("registerMessageListener failed"));
            }
        }
    }

    public MessageListenerRegistrationCallback(RegisterMessageListenerTask task) {
        this.task = task;
    }
}
