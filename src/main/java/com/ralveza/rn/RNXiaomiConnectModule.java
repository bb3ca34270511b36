/*
 * Exposes a phone-side wearable SDK to React Native JavaScript. Each @ReactMethod forwards to one
 * of the SDK APIs fetched in the constructor, then settles its Promise from the task's success or
 * failure listener. Data pushed from the SDK goes back through sendEvent on the device event
 * emitter: connection changes, service connection changes and incoming watch messages. Listener
 * fields hold one instance of each callback, so repeated calls reuse it and the removal methods
 * can unregister it. The message listener and its node id are kept so that onHostResume can add
 * them again when the app returns to the foreground.
 */
package com.ralveza.rn;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.DataSubscribeResult;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.node.OnDataChangedListener;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;
import com.xiaomi.xms.wearable.service.ServiceApi;
import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;

import java.util.List;

public class RNXiaomiConnectModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String MODULE_NAME = "RNXiaomiConnect";
    private NodeApi nodeApi;
    private AuthApi authApi;
    private MessageApi messageApi;
    private NotifyApi notifyApi;
    private ServiceApi serviceApi;
    /**
     * Built once by subscribeToDeviceStatus and shared by the subscription of every connected
     * node.
     */
    private OnDataChangedListener onDataChangedListener;
    /**
     * Set by listenToDeviceMessages and cleared only after removeDeviceMessageListener succeeds;
     * onHostResume re-adds it only while both this and listeningNodeId are non-null.
     */
    private OnMessageReceivedListener onMessageReceivedListener;
    private String listeningNodeId;
    /**
     * Shared by registerServiceStatusListener and listenToServiceConnectionStatus. Whichever runs
     * first creates the listener, so its payload shape stays in effect until this field is cleared
     * by unregisterServiceStatusListener or removeServiceConnectionListener. That shape is either
     * an int ServiceConnected on the device message event or a boolean connected on the service
     * status event.
     */
    private OnServiceConnectionListener onServiceConnectionListener;

    public RNXiaomiConnectModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering as a lifecycle listener is what makes onHostResume run for this module.
        reactContext.addLifecycleEventListener(this);
        // Each API is fetched once here and kept for the module's lifetime; every bridge method
        // below uses these fields.
        nodeApi = Wearable.getNodeApi(reactContext);
        authApi = Wearable.getAuthApi(reactContext);
        messageApi = Wearable.getMessageApi(reactContext);
        notifyApi = Wearable.getNotifyApi(reactContext);
        serviceApi = Wearable.getServiceApi(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getConnectedNodes(Promise promise) {
        // Resolves with one {id, name} map per node, in the order the SDK returns them; with no
        // connected watch it resolves an empty array.
        nodeApi.getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                WritableArray result = Arguments.createArray();
                for (Node node : nodes) {
                    WritableMap map = Arguments.createMap();
                    map.putString("id", node.id);
                    map.putString("name", node.name);
                    result.pushMap(map);
                }
                promise.resolve(result);
            }
        }).addOnFailureListener(e -> promise.reject("GET_CONNECTED_NODES_ERROR", e.getMessage()));
    }

    @ReactMethod
    public void LaunchApp(String nodeId, final Promise promise) {
        // The route "pages/detail" is fixed, so the wear app always opens on that page; success
        // resolves null, failure rejects with the exception attached as the cause.
        nodeApi
                .launchWearApp(nodeId, "pages/detail")
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                promise.resolve(null);
                            }
                        }
                )
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                promise.reject("LAUNCH_APP_ERROR", "Failed to launch app", e);
                            }
                        }
                );
    }

    @ReactMethod
    public void isWearAppInstalled(String nodeId, final Promise promise) {
        // Resolves the Boolean exactly as reported, so JavaScript gets true or false for the given
        // node.
        nodeApi.isWearAppInstalled(nodeId)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isInstalled) {
                        promise.resolve(isInstalled);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        promise.reject("Is_Wear_App_Installed", exception.getMessage());
                    }
                });
    }
    @ReactMethod
    public void checkPermission(String nodeId, final Promise promise) {
        // Checks only DEVICE_MANAGER and wraps the answer as {authorized: boolean} rather than a
        // bare boolean.
        authApi.checkPermission(nodeId, Permission.DEVICE_MANAGER)
                .addOnSuccessListener(authorized -> {
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("authorized", authorized);
                    promise.resolve(map);
                })
                .addOnFailureListener(e -> promise.reject("CHECK_PERMISSION_ERROR", e.getMessage()));
    }

    @ReactMethod
    public void checkPermissions(String nodeId, final Promise promise) {
        // The array order fixes the result order: index 0 is DEVICE_MANAGER and index 1 is NOTIFY.
        // For example, [true, false] means device manager access is granted but notifications are
        // not.
        Permission[] permissions = {Permission.DEVICE_MANAGER,Permission.NOTIFY};
        authApi.checkPermissions(nodeId, permissions)
                .addOnSuccessListener(authorizedArray -> {
                    WritableArray result = Arguments.createArray();
                    for (boolean isAuthorized : authorizedArray) {
                        result.pushBoolean(isAuthorized);
                    }
                    promise.resolve(result);
                })
                .addOnFailureListener(e -> promise.reject("CHECK_PERMISSIONS_ERROR", e.getMessage()));
    }

    @ReactMethod
    public void registerServiceStatusListener() {
        // Returns without registering a second listener; the method takes no promise, so
        // JavaScript gets no answer either way.
        if (onServiceConnectionListener != null) {
            return;
        }

        onServiceConnectionListener = new OnServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                WritableMap map = Arguments.createMap();
                // 1 means connected and 0 disconnected. The event name is the same one used for
                // device messages and connection status, so JavaScript tells them apart by the key
                // ServiceConnected.
                map.putInt("ServiceConnected", 1);
                sendEvent("XiaoMiDeviceMessageReceived", map);
            }

            @Override
            public void onServiceDisconnected() {
                WritableMap map = Arguments.createMap();
                map.putInt("ServiceConnected", 0);
                sendEvent("XiaoMiDeviceMessageReceived", map);
            }
        };
        serviceApi.registerServiceConnectionListener(onServiceConnectionListener);
    }

    @ReactMethod
    public void unregisterServiceStatusListener(Promise promise) {
        // With nothing registered, it rejects through the single-argument reject, where the text
        // is passed as the code.
        if (onServiceConnectionListener != null) {
            serviceApi.unregisterServiceConnectionListener(onServiceConnectionListener);
            onServiceConnectionListener = null;
            promise.resolve("Listener unregistered");
        } else {
            promise.reject("No listener registered");
        }
    }

    @ReactMethod
    public void requestPermission(String nodeId, final Promise promise) {
        Permission[] permissions = {Permission.DEVICE_MANAGER,Permission.NOTIFY};
        // Resolves with the names of the granted permissions only, so the array may hold fewer
        // than the two requested.
        authApi.requestPermission(nodeId, permissions)
                .addOnSuccessListener(grantedPermissions -> {
                    WritableArray result = Arguments.createArray();

                    for (Permission permission : grantedPermissions) {
                        result.pushString(permission.getName());
                    }

                    promise.resolve(result);
                })
                .addOnFailureListener(e -> promise.reject("REQUEST_PERMISSION_ERROR", e.getMessage()));
    }

    @ReactMethod
    public void subscribeToDeviceStatus() {
        // The listener is created once, but each call subscribes it again for the watches
        // connected at that moment; a watch that connects later needs another call.
        if (onDataChangedListener == null) {
            onDataChangedListener = new OnDataChangedListener() {
                @Override
                public void onDataChanged(String nodeId, DataItem dataItem, DataSubscribeResult result) {
                    WritableMap map = Arguments.createMap();
                    map.putString("nodeId", nodeId);
                    // Sends the raw getConnectedStatus value, while queryDeviceStatus reports the
                    // same event shape as 1 or 0.
                    map.putInt("status", result.getConnectedStatus());
                    sendEvent("XiaoMiDeviceMessageReceived", map);
                }
            };
        }
        // Subscribes the connection state of every connected watch.
        nodeApi.getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) {
                nodeApi.subscribe(node.id, DataItem.ITEM_CONNECTION, onDataChangedListener);
            }
        });
    }

    @ReactMethod
    public void ConnectionManager(String nodeId, Promise promise) {

        // Fetches the app status API on each call instead of keeping it in a field. It resolves
        // with the appStatus object as returned and rejects with code SEND_MESSAGE_ERROR.
        Wearable.getAppStatusApi(getReactApplicationContext()).getWatchAppStatus(nodeId)
                .addOnSuccessListener(appStatus -> {
                    promise.resolve(appStatus);
                })
                .addOnFailureListener(e -> {
                    promise.reject("SEND_MESSAGE_ERROR", e.getMessage());
                });

    }



    @ReactMethod
    public void unsubscribeToDeviceStatus(String nodeId, String path) {
        // Removes the connection subscription for this one node only; other nodes stay subscribed,
        // and the shared listener is kept for later subscribeToDeviceStatus calls.
        nodeApi.unsubscribe(nodeId, DataItem.ITEM_CONNECTION);
    }

    @ReactMethod
    public void sendMessageToDevice(String nodeId, String message, Promise promise) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        // listenToDeviceMessages decodes with new String(data) under the same default, so text
        // round-trips.
        byte[] data = message.getBytes();
        messageApi.sendMessage(nodeId, data)
                .addOnSuccessListener(aVoid -> {
                    promise.resolve(aVoid);
                })
                .addOnFailureListener(e -> {
                    promise.reject("SEND_MESSAGE_ERROR", e.getMessage());
                });
    }

    /**
     * Every push to JavaScript goes through here, and JavaScript must subscribe by the exact event
     * name.
     */
    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void listenToDeviceMessages(String nodeId, Promise promise) {
        // Stored before addListener runs, so onHostResume retries this node even if the add below
        // fails. A later call replaces the node while reusing the same listener.
        listeningNodeId = nodeId; // Store the node ID

        if (onMessageReceivedListener == null) {
            onMessageReceivedListener = (nodeIdResult, data) -> {
                WritableMap map = Arguments.createMap();
                map.putString("nodeId", nodeIdResult);
                map.putString("message", new String(data));

                // Log the received message details
                Log.d("XiaoMiDeviceMessageListener", "Received message from nodeId: " + nodeIdResult + ", message: " + new String(data));

                // Send event to JavaScript
                sendEvent("XiaoMiDeviceMessageReceived", map);
            };
        }

        // Resolves with whatever the add task yields; failure rejects with the exception itself
        // rather than a code.
        messageApi.addListener(listeningNodeId, onMessageReceivedListener)
                .addOnSuccessListener(result -> {
                    promise.resolve(result);
                })
                .addOnFailureListener(e -> promise.reject(e));
    }


    @ReactMethod
    public void removeDeviceMessageListener(String nodeId, Promise promise) {
        // The fields are cleared only on success; on failure they stay, and onHostResume keeps
        // adding the listener back.
        messageApi.removeListener(nodeId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        listeningNodeId = null;
                        onMessageReceivedListener = null;
                        promise.resolve(aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        promise.reject(e);
                    }
                });
    }
    
    @ReactMethod
    public void listenToServiceConnectionStatus() {
        // Unlike registerServiceStatusListener, this passes the listener to the SDK again even
        // when it already existed.
        if (onServiceConnectionListener == null) {
            onServiceConnectionListener = new OnServiceConnectionListener() {
                @Override
                public void onServiceConnected() {
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("connected", true);
                    sendEvent("XiaoMiServiceConnectionStatus", map);
                }

                @Override
                public void onServiceDisconnected() {
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("connected", false);
                    sendEvent("XiaoMiServiceConnectionStatus", map);
                }
            };
        }

        serviceApi.registerServiceConnectionListener(onServiceConnectionListener);
    }
    
    @ReactMethod
    public void removeServiceConnectionListener() {
        if (onServiceConnectionListener != null) {
            // Clearing the field lets a later registerServiceStatusListener or
            // listenToServiceConnectionStatus build and register a fresh listener.
            serviceApi.unregisterServiceConnectionListener(onServiceConnectionListener);
            onServiceConnectionListener = null;
        }
    }

    @ReactMethod
    public void sendNotificationToDevice(String nodeId, String title, String message, Promise promise) {
        // The returned status is dropped and success resolves null, so JavaScript learns only that
        // the send completed.
        notifyApi.sendNotify(nodeId, title, message)
                .addOnSuccessListener(status -> promise.resolve(null))
                .addOnFailureListener(e -> promise.reject("SEND_NOTIFICATION_ERROR", e.getMessage()));
    }

    @ReactMethod
    public void queryDeviceStatus(String nodeId, String path, Promise promise) {
        // Resolves the connection state in the shape of the subscribeToDeviceStatus event.
        nodeApi.query(nodeId, DataItem.ITEM_CONNECTION)
                .addOnSuccessListener(result -> {
                    WritableMap map = Arguments.createMap();
                    map.putString("nodeId", nodeId);
                    // For example, isConnected true resolves {nodeId, status: 1}, the same keys
                    // the subscribeToDeviceStatus event carries.
                    map.putInt("status", result.isConnected ? 1 : 0);
                    promise.resolve(map);
                })
                .addOnFailureListener(e -> promise.reject("QUERY_DEVICE_STATUS_ERROR", e.getMessage()));
    }

    @Override
    public void onHostResume() {
        // Runs on every resume and adds the same listener again without removing it first.
        if (onMessageReceivedListener != null && listeningNodeId != null) {
            messageApi.addListener(listeningNodeId, onMessageReceivedListener)
                    .addOnSuccessListener(result -> {
                        Log.d("XiaoMiDeviceMessageListener", "Re-registered listener on resume: " + listeningNodeId);
                    })
                    .addOnFailureListener(e -> {
                        Log.e("XiaoMiDeviceMessageListener", "Failed to re-register listener on resume: " + e.getMessage());
                    });
        }
    }

    /**
     * Nothing is released on pause or destroy, so SDK listeners and subscriptions stay registered.
     */
    @Override
    public void onHostPause() {
        // Optionally handle the host pause event
    }

    @Override
    public void onHostDestroy() {
        // Optionally handle the host destroy event
    }
}
