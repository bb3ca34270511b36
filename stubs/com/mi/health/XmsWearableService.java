// Stand-in for the Xiaomi wear companion app's wearable service (package com.mi.health, action
// com.xiaomi.wearable.XMS_WEARABLE_SERVICE) and the one watch paired with it. The companion app is
// another program; this keeps the watch's state and answers through the client's callbacks.
// host.XiaomiWatch binds it and plays the watch side.
package com.mi.health;

import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableCallback;
import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusListener;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusResult;
import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.IPermissionCheckCallback;
import com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmsWearableService extends IWearableInterface.Stub {
    public static final String NODE_ID = "node-1";

    private final Node node = new Node(NODE_ID, "Watch");
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final Map<String, IMessageListener> messageListeners = new ConcurrentHashMap<>();
    private final Map<String, IWatchAppStatusListener> statusListeners = new ConcurrentHashMap<>();
    private final Map<Integer, IDataListener> dataListeners = new ConcurrentHashMap<>();
    private volatile IWearableCallback callback;
    private volatile boolean connected = true;
    private volatile int appStatus = 1;
    /** What the watch received, in order: messages as text, then launches and notifications. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private static Status ok() {
        return new Status(0, "success");
    }

    private Status check(String nodeId) {
        return NODE_ID.equals(nodeId) && connected ? ok() : new Status(404, "node not connected: " + nodeId);
    }

    @Override
    public void registerCallback(IWearableCallback callback) {
        this.callback = callback;
    }

    @Override
    public void getConnectedNodes(INodeCallback callback) throws RemoteException {
        callback.onNodesConnected(connected ? new ArrayList<>(List.of(node)) : Collections.emptyList());
    }

    @Override
    public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            callback.onWearAppInstalled(true);
        } else {
            callback.onFailure(status);
        }
    }

    @Override
    public void sendNotification(String nodeId, NotificationData notification, INotifyCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            received.add("notification " + notification.getTitle() + ": " + notification.getMessage());
        }
        callback.onResult(status);
    }

    @Override
    public void registerMessageListener(String nodeId, IMessageListener listener, IMessageCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            messageListeners.put(nodeId, listener);
        }
        callback.onMessageSent(status);
    }

    @Override
    public void unregisterMessageListener(String nodeId, IMessageCallback callback) throws RemoteException {
        messageListeners.remove(nodeId);
        callback.onMessageSent(ok());
    }

    @Override
    public void sendMessage(String nodeId, byte[] data, IMessageCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            received.add(new String(data, StandardCharsets.UTF_8));
        }
        callback.onMessageSent(status);
    }

    @Override
    public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            received.add("launch " + path);
        }
        callback.onWearAppLaunched(status);
    }

    @Override
    public void queryData(String nodeId, DataItem dataItem, IDataCallback callback) throws RemoteException {
        // Answers while the watch is away too: that is what the connection item tells.
        if (!NODE_ID.equals(nodeId)) {
            callback.onFailure(check(nodeId));
        } else if (dataItem.getType() != DataItem.ITEM_CONNECTION.getType()) {
            callback.onFailure(new Status(400, "item not kept by this watch"));
        } else {
            callback.onResult(dataItem, connection());
        }
    }

    @Override
    public void subscribeData(String nodeId, DataItem dataItem, IDataListener listener) {
        if (NODE_ID.equals(nodeId)) {
            dataListeners.put(dataItem.getType(), listener);
        }
    }

    @Override
    public void unsubscribeData(String nodeId, DataItem dataItem) {
        dataListeners.remove(dataItem.getType());
    }

    @Override
    public void registerWatchAppStatusListener(String nodeId, IWatchAppStatusListener listener, IWatchAppStatusCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            statusListeners.put(nodeId, listener);
        }
        callback.onCallBack(status);
    }

    @Override
    public void unregisterWatchAppStatusListener(String nodeId, IWatchAppStatusCallback callback) throws RemoteException {
        statusListeners.remove(nodeId);
        callback.onCallBack(ok());
    }

    @Override
    public int getApiLevel() {
        return 1;
    }

    @Override
    public void getAppStatus(String nodeId, IWatchAppStatusResult callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            callback.onResult(appStatus);
        } else {
            callback.onFailure(status);
        }
    }

    @Override
    public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (status.isSuccess()) {
            callback.onPermissionGranted(granted.contains(permission.getName()));
        } else {
            callback.onFailure(status);
        }
    }

    @Override
    public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (!status.isSuccess()) {
            callback.onFailure(status);
            return;
        }
        boolean[] results = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = granted.contains(permissions[i].getName());
        }
        callback.onPermissionGranted(results);
    }

    /** The user on the phone allows every permission asked. */
    @Override
    public void requestPermissions(String nodeId, Permission[] permissions, IPermissionCallback callback) throws RemoteException {
        Status status = check(nodeId);
        if (!status.isSuccess()) {
            callback.onFailure(status);
            return;
        }
        for (Permission permission : permissions) {
            granted.add(permission.getName());
        }
        callback.onPermissionGranted(permissions);
    }

    private Bundle connection() {
        Bundle data = new Bundle();
        data.putInt("connection_status", connected ? 1 : 0);
        return data;
    }

    // The watch side. Each event goes once: to the receiver of its registration if there is one,
    // else to the client-wide callback.

    public void watchSendsMessage(String text) throws RemoteException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        IMessageListener listener = messageListeners.get(NODE_ID);
        if (listener != null) {
            listener.onMessageReceived(NODE_ID, data);
        } else if (callback != null) {
            callback.onMessageReceived(NODE_ID, data);
        }
    }

    public void watchAppStatusChanges(int status) throws RemoteException {
        appStatus = status;
        IWatchAppStatusListener listener = statusListeners.get(NODE_ID);
        if (listener != null) {
            listener.onWatchAppStatusChanged(NODE_ID, status);
        } else if (callback != null) {
            callback.onWatchAppStatusChanged(NODE_ID, status);
        }
    }

    public void watchConnectionChanges(boolean connected) throws RemoteException {
        this.connected = connected;
        IDataListener listener = dataListeners.get(DataItem.ITEM_CONNECTION.getType());
        if (listener != null) {
            listener.onDataChanged(NODE_ID, DataItem.ITEM_CONNECTION, connection());
        }
    }
}
