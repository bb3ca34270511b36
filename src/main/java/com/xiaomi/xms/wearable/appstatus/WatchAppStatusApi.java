package com.xiaomi.xms.wearable.appstatus;

import android.content.Context;

import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

/**
 * Each method forwards to the apiClient inherited from WearableApi and returns that client's Task
 * unchanged.
 */
public class WatchAppStatusApi extends WearableApi {

    public WatchAppStatusApi(Context context) {
        super(context);
    }

    /**
     * add listener to get watch app status
     *
     * @param packageName client app package name
     * @param listener listen result
     */
    public Task<Void> addListener(String packageName, WatchAppStatusListener listener) {
        return apiClient.registerWatchAppStatusListener(packageName, listener);
    }

    /**
     * get watch appStatus from watch app
     *
     * @param packageName client watch app package name
     */
    public Task<Integer> getWatchAppStatus(String packageName) {
        return apiClient.getAppStatus(packageName);
    }


    /**
     * remove watch appStatus listener
     *
     * @param packageName client app package name
     */
    public Task<Void> removeListener(String packageName) {
        // Takes only the package name, so removal is keyed by package, not by listener instance.
        return apiClient.unregisterWatchAppStatusListener(packageName);
    }
}
