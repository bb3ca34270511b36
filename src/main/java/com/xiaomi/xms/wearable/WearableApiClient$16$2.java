package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;

class WearableApiClient$16$2 extends IMessageCallback.Stub {
    public final WearableApiClient$16 outer;

    @Override
    public final void onMessageSent(Status status) {
        // The listener is recorded only after the service confirms success. On failure the field
        // stays null, so registration can be retried.
        if (status.isSuccess()) {
            this.outer.completionSource.setResult(null);
            outer.client.messageListener = outer.listener;
        } else {
            Exception result = ExceptionUtil.convertStatusToException(status);
            if (result != null) {
                this.outer.completionSource.setException(result);
            } else {
                this.outer.completionSource.setException(new Exception("registerMessageListener failed"));
            }
        }
    }

    public WearableApiClient$16$2(WearableApiClient$16 outerclass) {
        this.outer = outerclass;
    }
}
