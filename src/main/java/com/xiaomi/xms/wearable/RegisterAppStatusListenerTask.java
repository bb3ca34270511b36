/*
 * Registers one watch app-status listener per client. The task refuses when the client already
 * holds a listener. Otherwise it sends the package, a forwarder and a registration callback, both
 * built on this task, through the client's proxy.
 */
package com.xiaomi.xms.wearable;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.appstatus.WatchAppStatusListener;
import com.xiaomi.xms.wearable.tasks.TaskRunnable;

class RegisterAppStatusListenerTask extends TaskRunnable<Void> {
    public final String packageName;
    public final WatchAppStatusListener listener;
    public final WearableApiClient client;

    @Override
    public final void execute() throws RemoteException {
        // The field is set only when the service confirms a registration, so a registration still
        // awaiting its answer does not block this check.
        if (client.appStatusListener != null) {
            completionSource.setException(new IllegalStateException("you have registered"));
            return;
        }
        client.proxy.registerWatchAppStatusListener(packageName,
                new AppStatusListenerForwarder(this),
                new AppStatusListenerRegistrationCallback(this)
        );
    }

    public RegisterAppStatusListenerTask(WearableApiClient client, String packageName, WatchAppStatusListener listener) {
        this.client = client;
        this.packageName = packageName;
        this.listener = listener;
    }
}
