/*
 * Registers one message listener per client. The task refuses when the client already holds a
 * listener. Otherwise it sends the package, a forwarder and a registration callback, both built on
 * this task, through the client's proxy.
 */
package com.xiaomi.xms.wearable;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.tasks.TaskRunnable;

class RegisterMessageListenerTask extends TaskRunnable<Void> {
    public final String packageName;
    public final OnMessageReceivedListener listener;
    public final WearableApiClient client;

    @Override
    public final void execute() throws RemoteException {
        if (client.messageListener != null) {
            this.completionSource.setException(new IllegalStateException("you have registered"));
            return;
        }
        // While the service is still binding, the proxy queues this call, and the task ends only
        // when the callback fires after the replay.
        this.client.proxy.registerMessageListener(packageName,
                new MessageListenerForwarder(this),
                new MessageListenerRegistrationCallback(this)
        );
    }

    public RegisterMessageListenerTask(WearableApiClient client, String packageName, OnMessageReceivedListener listener) {
        this.client = client;
        this.packageName = packageName;
        this.listener = listener;
    }
}
