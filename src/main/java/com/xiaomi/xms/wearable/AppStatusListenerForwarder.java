package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusListener;

/**
 * Receives the watch app's status changes for one registerWatchAppStatusListener call and hands
 * them to the listener given there.
 */
class AppStatusListenerForwarder extends IWatchAppStatusListener.Stub {
    public final RegisterAppStatusListenerTask task;

    @Override
    public final void onWatchAppStatusChanged(String nodeId, int status) {
        task.listener.onWatchAppStatusChanged(nodeId, status);
    }

    public AppStatusListenerForwarder(RegisterAppStatusListenerTask task) {
        this.task = task;
    }
}
