package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.message.IMessageListener;

/**
 * Receives the watch's messages for one registerMessageListener call and hands them to the
 * listener given there.
 */
class WearableApiClient$16$1 extends IMessageListener.Stub {
    public final WearableApiClient$16 outer;

    @Override
    public final void onMessageReceived(String nodeId, byte[] data) {
        outer.listener.onMessageReceived(nodeId, data);
    }

    public WearableApiClient$16$1(WearableApiClient$16 outerclass) {
        this.outer = outerclass;
    }
}
