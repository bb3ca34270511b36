package com.xiaomi.xms.wearable.notify;

import android.content.Context;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

/**
 * Api to manager notify
 */
public class NotifyApi extends WearableApi {

    public NotifyApi(Context context) {
        super(context);
    }

    /**
     *
     * @param notifyType the notify type.
     * @param title message title
     * @param detail message detail
     * @return A Task that can be used to query the result of the sendNotification operation. If all
     *      goes well, it will return a Status object.
     */
    public Task<Status> sendNotify(String notifyType, String title, String detail) {
        // Unlike the other APIs, the Task result is a Status rather than Void. Title and detail
        // are passed on as given.
        return apiClient.sendNotification(notifyType, title, detail);
    }
}
