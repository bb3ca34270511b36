package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;

class WearableApiClient$17$2 extends IWatchAppStatusCallback.Stub {
    public final WearableApiClient$17 outer;

    @Override
    public final void onCallBack(Status status) {
        if (status.isSuccess()) {
            this.outer.completionSource.setResult(null);
            // The listener is recorded only after the service confirms success. On failure the
            // field stays null, so registration can be retried.
            outer.client.appStatusListener = outer.listener;
        } else {
            Exception result = ExceptionUtil.convertStatusToException(status);
            if (result != null) {
                this.outer.completionSource.setException(result);
            } else {
                this.outer.completionSource.setException(new Exception("registerMessageListener failed"));
            }
        }
    }

    public WearableApiClient$17$2(WearableApiClient$17 outerclass) {
        this.outer = outerclass;
    }
}
