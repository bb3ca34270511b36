/*
 * App-facing callback for watch app status changes, reported per node.
 */
package com.xiaomi.xms.wearable.appstatus;

public interface WatchAppStatusListener {
    void onWatchAppStatusChanged(String nodeId, int status);
}
