package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.appstatus.WatchAppStatusListener;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;

/**
 * The client-wide callback registered on every connect. Events go to the listeners the client
 * has recorded at the time they arrive; with none recorded they are dropped.
 */
class ClientCallback extends IWearableCallback.Stub {

    @Override
    public final void onMessageReceived(String nodeId, byte[] data) {
        WearableApiClient client = WearableApiClient.instance;
        OnMessageReceivedListener listener = client == null ? null : client.messageListener;
        if (listener != null) {
            listener.onMessageReceived(nodeId, data);
        }
    }

    @Override
    public final void onWatchAppStatusChanged(String nodeId, int status) {
        WearableApiClient client = WearableApiClient.instance;
        WatchAppStatusListener listener = client == null ? null : client.appStatusListener;
        if (listener != null) {
            listener.onWatchAppStatusChanged(nodeId, status);
        }
    }
}
