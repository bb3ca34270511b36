/*
 * Settles the task that registers a watch app-status listener once the service answers. On success
 * it completes the task with no value and stores the task's listener on the client.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;

class AppStatusListenerRegistrationCallback extends IWatchAppStatusCallback.Stub {
    public final RegisterAppStatusListenerTask task;

    @Override
    public final void onCallBack(Status status) {
        if (status.isSuccess()) {
            this.task.completionSource.setResult(null);
            task.client.appStatusListener = task.listener;
        } else {
            Exception result = ExceptionUtil.convertStatusToException(status);
            // A status that maps to no exception still fails the task, with a generic exception.
            if (result != null) {
                this.task.completionSource.setException(result);
            } else {
                this.task.completionSource.setException(new Exception("registerMessageListener failed"));
            }
        }
    }

    public AppStatusListenerRegistrationCallback(RegisterAppStatusListenerTask task) {
        this.task = task;
    }
}
