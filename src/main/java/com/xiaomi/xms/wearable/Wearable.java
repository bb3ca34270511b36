package com.xiaomi.xms.wearable;

import android.content.Context;

import com.xiaomi.xms.wearable.appstatus.WatchAppStatusApi;
import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.service.ServiceApi;

/**
 * Entry point of the SDK. Each getter returns a new API object over the shared client; the first
 * one starts binding the companion app's service.
 */
public final class Wearable {
    private Wearable() {
    }

    public static NodeApi getNodeApi(Context context) {
        return new NodeApi(context);
    }

    public static AuthApi getAuthApi(Context context) {
        return new AuthApi(context);
    }

    public static MessageApi getMessageApi(Context context) {
        return new MessageApi(context);
    }

    public static NotifyApi getNotifyApi(Context context) {
        return new NotifyApi(context);
    }

    public static ServiceApi getServiceApi(Context context) {
        return new ServiceApi(context);
    }

    public static WatchAppStatusApi getAppStatusApi(Context context) {
        return new WatchAppStatusApi(context);
    }
}
