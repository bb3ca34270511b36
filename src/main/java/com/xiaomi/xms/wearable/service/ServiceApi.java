package com.xiaomi.xms.wearable.service;

import android.content.Context;

import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

/**
 * The API containing basic operations of services
 */
public class ServiceApi extends WearableApi {
    public ServiceApi(Context context) {
        super(context);
    }

    /**
     * Asynchronous method to gets the version code of the current service api level supported by
     * the app.
     * @return A Task that can be used to query the result of the get service api level operation.
     *      If successful, the Task.getResult() method will return the service api level version
     *      number.
     */
    public Task<Integer> getServiceApiLevel() {
        return apiClient.getApiLevel();
    }

    /**
     * Registers a OnServiceConnectionListener for watching service status
     * in case that you want to get info when service connected.
     * The listener is notified at once if the service is already connected.
     *
     * @param listener the OnServiceConnectionListener to register.
     */
    public void registerServiceConnectionListener(OnServiceConnectionListener listener) {
        apiClient.serviceListeners.add(listener);
        // Fires at once only when a service is present and no connection is in progress. Otherwise
        // the listener is only added to the list.
        if (!apiClient.binding && apiClient.service != null) {
            // Runs synchronously on the caller's thread, after the listener is already in the
            // list.
            listener.onServiceConnected();
        }
    }

    /**
     * Unregister a OnServiceConnectionListener, you can no longer observe the service status.
     *
     * @param listener the OnServiceConnectionListener to remove
     */
    public void unregisterServiceConnectionListener(OnServiceConnectionListener listener) {
        apiClient.serviceListeners.remove(listener);
    }
}
