// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): receiver of the watch's requests and notifications.
package com.vivo.health.deviceRpcSdk.service;

import com.vivo.health.deviceRpcSdk.data.Notification;
import com.vivo.health.deviceRpcSdk.data.Request;

public interface IDataReceiver {
    void onReceiveRequest(Request request);

    void onReceiveNotification(Notification notification);
}
