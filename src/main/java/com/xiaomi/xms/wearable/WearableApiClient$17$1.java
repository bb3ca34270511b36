package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusListener;

/**
 * Receives the watch app's status changes for one registerWatchAppStatusListener call and hands
 * them to the listener given there.
 */
class WearableApiClient$17$1 extends IWatchAppStatusListener.Stub {
    public final WearableApiClient$17 outer;

    @Override
    public final void onWatchAppStatusChanged(String nodeId, int status) {
        outer.listener.onWatchAppStatusChanged(nodeId, status);
    }

    public WearableApiClient$17$1(WearableApiClient$17 outerclass) {
        this.outer = outerclass;
    }
}
