/*
 * Exposes Wear OS node discovery, messaging and remote page launching to React Native JavaScript
 * as promise-based methods. Each method that calls Wearable APIs first checks that the Google Play
 * services package is installed. It then starts a Play services Task and settles the promise from
 * that Task's success or failure listener, and a synchronous throw is rejected with the same error
 * code. Sending to or opening the watch app goes through resolveWearNode, which prefers a
 * reachable node advertising the app's capability and falls back to the first connected node.
 * Buffered incoming messages are read from WearOSMessageBridge, whose React context this module
 * attaches on construction and detaches on teardown.
 */
package com.ralveza.rn;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class WearOSConnectivityModule extends ReactContextBaseJavaModule {
    /**
     * Capability name looked up by getWearAppCapabilityNodes, isWearAppInstalled and
     * resolveWearNode; a node is only found if the watch side advertises this exact string.
     */
    private static final String WEAR_APP_CAPABILITY = "xunji_wear_debug_app";
    /**
     * Deep links opened on the watch by startRemoteWearPage as ACTION_VIEW intents.
     */
    private static final String WEAR_HOME_DEEP_LINK = "ralveza://wear-home/";
    private static final String WEAR_TRAINING_DEEP_LINK = "ralveza://wear/training";

    private final ReactApplicationContext reactContext;
    /**
     * Created lazily by getRemoteActivityHelper on the first page launch and reused afterwards.
     */
    private RemoteActivityHelper remoteActivityHelper;
    /**
     * Runs each callback on the thread that completes the work, with no extra thread. It is shared
     * by RemoteActivityHelper and by the future listener in startRemoteWearPage.
     */
    private final Executor directExecutor = Runnable::run;

    public WearOSConnectivityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Lets the bridge emit incoming messages as JS events while this context is live;
        // onCatalystInstanceDestroy detaches it again.
        WearOSMessageBridge.attachReactContext(reactContext);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "WearOSConnectivity";
    }

    @ReactMethod
    public void getConnectedNodes(final Promise promise) {
        // On failure the helper has already rejected the promise, so returning here keeps it from
        // being settled twice.
        if (!ensureWearServicesAvailable(promise, "WEAR_CONNECT_ERROR")) return;
        try {
            Task<List<Node>> nodeListTask = Wearable.getNodeClient(reactContext).getConnectedNodes();

            nodeListTask.addOnSuccessListener(nodeList -> {
                // Builds one flat string with a trailing separator, e.g. two nodes give "Watch
                // (a1), Tablet (b2), ". An empty list resolves to "".
                StringBuilder ids = new StringBuilder();
                for (Node node : nodeList) {
                    ids.append(node.getDisplayName())
                            .append(" (")
                            .append(node.getId())
                            .append("), ");
                }
                promise.resolve(ids.toString());
            });

            nodeListTask.addOnFailureListener(e ->
                    promise.reject("WEAR_CONNECT_ERROR", e)
            );
        } catch (Throwable error) {
            // Catches throws while getting the client or registering listeners; failures of the
            // Task itself arrive through the failure listener instead.
            promise.reject("WEAR_CONNECT_ERROR", error);
        }
    }

    @ReactMethod
    public void getConnectedNodesDetail(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "WEAR_CONNECT_DETAIL_ERROR")) return;
        try {
            Task<List<Node>> nodeListTask = Wearable.getNodeClient(reactContext).getConnectedNodes();
            nodeListTask.addOnSuccessListener(nodeList -> {
                // Each node becomes {id, displayName, nearby}, the same shape nodesToWritableArray
                // produces for capability results.
                WritableArray nodes = Arguments.createArray();
                for (Node node : nodeList) {
                    WritableMap item = Arguments.createMap();
                    item.putString("id", node.getId());
                    item.putString("displayName", node.getDisplayName());
                    item.putBoolean("nearby", node.isNearby());
                    nodes.pushMap(item);
                }
                promise.resolve(nodes);
            }).addOnFailureListener(e -> promise.reject("WEAR_CONNECT_DETAIL_ERROR", e));
        } catch (Throwable error) {
            promise.reject("WEAR_CONNECT_DETAIL_ERROR", error);
        }
    }

    @ReactMethod
    public void getBufferedMessages(final Promise promise) {
        // Returns a copy of the persisted buffer without removing anything; use
        // consumeBufferedMessages to drain it.
        promise.resolve(WearOSMessageBridge.getBufferedMessages(reactContext));
    }

    @ReactMethod
    public void clearBufferedMessages(final Promise promise) {
        WearOSMessageBridge.clearBufferedMessages(reactContext);
        promise.resolve(true);
    }

    @ReactMethod
    public void consumeBufferedMessages(String path, final Promise promise) {
        // A null or empty path drains every buffered message; otherwise only entries with an equal
        // path are returned and removed, and the rest stay buffered.
        promise.resolve(WearOSMessageBridge.consumeBufferedMessages(reactContext, path));
    }

    @ReactMethod
    public void getWearAppCapabilityNodes(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "WEAR_CAPABILITY_ERROR")) return;
        try {
            // FILTER_REACHABLE restricts the result to nodes with the capability that are
            // currently reachable, not every node that ever advertised it.
            Wearable.getCapabilityClient(reactContext)
                    .getCapability(WEAR_APP_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
                    .addOnSuccessListener(capabilityInfo -> promise.resolve(nodesToWritableArray(capabilityInfo)))
                    .addOnFailureListener(e -> promise.reject("WEAR_CAPABILITY_ERROR", e));
        } catch (Throwable error) {
            promise.reject("WEAR_CAPABILITY_ERROR", error);
        }
    }

    @ReactMethod
    public void isWearAppInstalled(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "WEAR_APP_INSTALL_CHECK_ERROR")) return;
        try {
            Wearable.getCapabilityClient(reactContext)
                    .getCapability(WEAR_APP_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
                    .addOnSuccessListener(capabilityInfo -> {
                        // True only when at least one reachable node advertises the capability, so
                        // the app on a disconnected watch reports false.
                        boolean installed = capabilityInfo != null && capabilityInfo.getNodes() != null && !capabilityInfo.getNodes().isEmpty();
                        promise.resolve(installed);
                    })
                    .addOnFailureListener(e -> promise.reject("WEAR_APP_INSTALL_CHECK_ERROR", e));
        } catch (Throwable error) {
            promise.reject("WEAR_APP_INSTALL_CHECK_ERROR", error);
        }
    }

    @ReactMethod
    public void openWearApp(final Promise promise) {
        // If no node is found at all, the rejection code is NO_CONNECTED_WEAR_NODE rather than
        // OPEN_WEAR_APP_ERROR.
        resolveWearNode(node -> startRemoteWearPage(node, WEAR_HOME_DEEP_LINK, promise), promise, "OPEN_WEAR_APP_ERROR");
    }

    @ReactMethod
    public void openWearTrainingPage(final Promise promise) {
        resolveWearNode(node -> startRemoteWearPage(node, WEAR_TRAINING_DEEP_LINK, promise), promise, "OPEN_WEAR_APP_ERROR");
    }

    @ReactMethod
    public void sendMessageToWearApp(String path, String message, final Promise promise) {
        // The target is chosen by resolveWearNode, capability first. sendMessageToFirstNode
        // instead takes the first connected node directly.
        sendMessageToWearAppInternal(path, message, promise);
    }

    @ReactMethod
    public void getPhoneEnvironmentStatus(final Promise promise) {
        // Builds a synchronous snapshot with no Play services gate, because Play services presence
        // is itself one of the reported fields.
        WritableMap result = Arguments.createMap();
        result.putString("phonePackageName", reactContext.getPackageName());
        result.putBoolean("phoneAppInstalled", isPackageInstalled(reactContext.getPackageName()));
        result.putBoolean("googlePlayServicesInstalled", isPackageInstalled("com.google.android.gms"));
        result.putBoolean("playStoreInstalled", isPackageInstalled("com.android.vending"));
        result.putBoolean("galaxyWearableInstalled", isPackageInstalled("com.samsung.android.app.watchmanager"));
        // Prefix match: any installed package whose name starts with this string counts. The other
        // flags use exact package names.
        result.putBoolean("galaxyWatchPluginInstalled", hasPackageWithPrefix("com.samsung.android.waterplugin"));
        result.putBoolean("wearOsByGoogleInstalled", isPackageInstalled("com.google.android.wearable.app"));
        result.putBoolean("pixelWatchAppInstalled", isPackageInstalled("com.google.android.apps.wear.companion"));
        result.putBoolean("samsungHealthInstalled", isPackageInstalled("com.sec.android.app.shealth"));

        // Lists every installed package name starting with each prefix, grouped in the order the
        // prefixes are checked below.
        WritableArray matchedPackages = Arguments.createArray();
        pushIfInstalledByPrefix(matchedPackages, "com.samsung.android.waterplugin");
        pushIfInstalledByPrefix(matchedPackages, "com.samsung.android.app.watchmanager");
        pushIfInstalledByPrefix(matchedPackages, "com.google.android.wearable.app");
        pushIfInstalledByPrefix(matchedPackages, "com.google.android.apps.wear.companion");
        result.putArray("matchedPackages", matchedPackages);

        promise.resolve(result);
    }

    private void sendMessageToWearAppInternal(String path, String message, final Promise promise) {
        resolveWearNode(node -> sendMessageToNode(node, path, message, promise), promise, "SEND_FIRST_NODE_ERROR");
    }

    @ReactMethod
    public void sendMessage(String nodeId, String path, String message, final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "SEND_MSG_ERROR")) return;
        try {
            // The text is sent as UTF-8 bytes. A null message throws here, and the catch turns
            // that into a SEND_MSG_ERROR rejection.
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            Task<Integer> sendMessageTask =
                    Wearable.getMessageClient(reactContext)
                            .sendMessage(nodeId, path, data);
            // Resolves with the integer request id assigned by the message client, not a map as
            // sendMessageToNode does.
            sendMessageTask.addOnSuccessListener(promise::resolve);
            sendMessageTask.addOnFailureListener(e -> promise.reject("SEND_MSG_ERROR", e));
        } catch (Throwable error) {
            promise.reject("SEND_MSG_ERROR", error);
        }
    }

    @ReactMethod
    public void sendMessageToFirstNode(String path, String message, final Promise promise) {
        // Node lookup failures use GET_FIRST_NODE_ERROR, while a failed send inside
        // sendMessageToNode uses SEND_FIRST_NODE_ERROR.
        if (!ensureWearServicesAvailable(promise, "GET_FIRST_NODE_ERROR")) return;
        try {
            Wearable.getNodeClient(reactContext)
                    .getConnectedNodes()
                    .addOnSuccessListener(nodes -> {
                        if (nodes == null || nodes.isEmpty()) {
                            promise.reject("NO_CONNECTED_WEAR_NODE", "No connected Wear OS nodes were found.");
                            return;
                        }

                        // Takes the first node in the returned list, with no preference for nearby
                        // nodes or for nodes that have the capability.
                        Node firstNode = nodes.get(0);
                        sendMessageToNode(firstNode, path, message, promise);
                    })
                    .addOnFailureListener(e -> promise.reject("GET_FIRST_NODE_ERROR", e));
        } catch (Throwable error) {
            promise.reject("GET_FIRST_NODE_ERROR", error);
        }
    }

    @ReactMethod
    public void isConnected(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "CHECK_CONNECT_ERROR")) return;
        try {
            Task<List<Node>> nodeListTask = Wearable.getNodeClient(reactContext).getConnectedNodes();
            nodeListTask.addOnSuccessListener(nodeList -> {
                // Resolves true when at least one node is connected; isDisconnected resolves the
                // inverse value.
                Boolean connected = nodeList != null && !nodeList.isEmpty();
                promise.resolve(connected);
            });

            nodeListTask.addOnFailureListener(e ->
                    promise.reject("CHECK_CONNECT_ERROR", e)
            );
        } catch (Throwable error) {
            promise.reject("CHECK_CONNECT_ERROR", error);
        }
    }

    @ReactMethod
    public void isDisconnected(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "CHECK_DISCONNECT_ERROR")) return;
        try {
            Task<List<Node>> nodeListTask = Wearable.getNodeClient(reactContext).getConnectedNodes();
            nodeListTask.addOnSuccessListener(nodeList -> {
                // A null list also counts as disconnected.
                Boolean disconnected = nodeList == null || nodeList.isEmpty();
                promise.resolve(disconnected);
            });

            nodeListTask.addOnFailureListener(e ->
                    promise.reject("CHECK_DISCONNECT_ERROR", e)
            );
        } catch (Throwable error) {
            promise.reject("CHECK_DISCONNECT_ERROR", error);
        }
    }

    @ReactMethod
    public void getLocalNode(final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "GET_LOCAL_NODE_ERROR")) return;
        try {
            // The local node is this device itself, not a watch.
            Task<Node> nodeTask = Wearable.getNodeClient(reactContext).getLocalNode();

            nodeTask.addOnSuccessListener(node -> {
                if (node != null) {
                    String info = node.getDisplayName() + " (" + node.getId() + ")";
                    promise.resolve(info);
                } else {
                    // A missing local node resolves to null instead of rejecting.
                    promise.resolve(null);
                }
            });

            nodeTask.addOnFailureListener(e ->
                    promise.reject("GET_LOCAL_NODE_ERROR", e)
            );
        } catch (Throwable error) {
            promise.reject("GET_LOCAL_NODE_ERROR", error);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // After detaching, incoming messages are still buffered but no longer emitted to the
        // destroyed context.
        WearOSMessageBridge.detachReactContext();
    }

    /**
     * Returns an empty array when the info or its node set is null.
     */
    private WritableArray nodesToWritableArray(CapabilityInfo capabilityInfo) {
        WritableArray items = Arguments.createArray();
        if (capabilityInfo == null || capabilityInfo.getNodes() == null) {
            return items;
        }
        for (Node node : capabilityInfo.getNodes()) {
            WritableMap item = Arguments.createMap();
            item.putString("id", node.getId());
            item.putString("displayName", node.getDisplayName());
            item.putBoolean("nearby", node.isNearby());
            items.pushMap(item);
        }
        return items;
    }

    /**
     * Continuation that receives the node picked by resolveWearNode or resolveFirstConnectedNode
     * and finishes the promise.
     */
    private interface NodeCallback {
        void onResolved(Node node);
    }

    /**
     * getPackageInfo throws when the package is not found. Any exception is treated as not
     * installed, and only packages visible to this app can be reported.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            reactContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Scans the full installed-package list and stops at the first name that starts with the
     * prefix. A failed lookup reports false.
     */
    private boolean hasPackageWithPrefix(String prefix) {
        try {
            List<PackageInfo> installedPackages = reactContext.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : installedPackages) {
                if (packageInfo.packageName != null && packageInfo.packageName.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Appends every matching package name, not just the first. A failed lookup leaves the array
     * unchanged.
     */
    private void pushIfInstalledByPrefix(WritableArray packages, String prefix) {
        try {
            List<PackageInfo> installedPackages = reactContext.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : installedPackages) {
                if (packageInfo.packageName != null && packageInfo.packageName.startsWith(prefix)) {
                    packages.pushString(packageInfo.packageName);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-checks Play services because sendMessageToFirstNode calls this directly from a listener
     * as well as through resolveWearNode.
     */
    private void sendMessageToNode(Node node, String path, String message, final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "SEND_FIRST_NODE_ERROR")) return;
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            Wearable.getMessageClient(reactContext)
                    .sendMessage(node.getId(), path, data)
                    .addOnSuccessListener(requestId -> {
                        WritableMap result = Arguments.createMap();
                        result.putString("nodeId", node.getId());
                        result.putString("displayName", node.getDisplayName());
                        // Resolves with {nodeId, displayName, requestId}, so JavaScript learns
                        // which node received the message.
                        result.putInt("requestId", requestId);
                        promise.resolve(result);
                    })
                    .addOnFailureListener(e -> promise.reject("SEND_FIRST_NODE_ERROR", e));
        } catch (Throwable error) {
            promise.reject("SEND_FIRST_NODE_ERROR", error);
        }
    }

    private void startRemoteWearPage(Node node, String uriString, final Promise promise) {
        if (!ensureWearServicesAvailable(promise, "OPEN_WEAR_APP_ERROR")) return;
        try {
            // RemoteActivityHelper accepts only ACTION_VIEW intents with the BROWSABLE category
            // and a data URI. Removing either of them makes startRemoteActivity throw, which lands
            // in the catch below.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(uriString))
                    .addCategory(Intent.CATEGORY_BROWSABLE);

            final ListenableFuture<Void> future =
                    getRemoteActivityHelper().startRemoteActivity(intent, node.getId());

            // The listener runs once the future completes, so get() does not block here. It either
            // returns normally or throws the launch failure.
            future.addListener(() -> {
                try {
                    future.get();
                    WritableMap result = Arguments.createMap();
                    result.putString("nodeId", node.getId());
                    result.putString("displayName", node.getDisplayName());
                    result.putString("uri", uriString);
                    promise.resolve(result);
                } catch (Exception error) {
                    // The error is unwrapped so JavaScript sees the real cause rather than an
                    // ExecutionException wrapper.
                    promise.reject("OPEN_WEAR_APP_ERROR", unwrapFutureException(error));
                }
            }, directExecutor);
        } catch (Throwable error) {
            promise.reject("OPEN_WEAR_APP_ERROR", error);
        }
    }

    /**
     * Only an ExecutionException that has a cause is unwrapped; cancellation or interruption
     * exceptions are returned as they are.
     */
    private Throwable unwrapFutureException(Exception error) {
        if (error instanceof ExecutionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }

    /**
     * Picks a target node in two stages and hands it to the callback. The callback is then
     * responsible for settling the promise.
     */
    private void resolveWearNode(NodeCallback callback, final Promise promise, String errorCode) {
        if (!ensureWearServicesAvailable(promise, errorCode)) return;
        try {
            Wearable.getCapabilityClient(reactContext)
                    .getCapability(WEAR_APP_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
                    .addOnSuccessListener(capabilityInfo -> {
                        Node wearNode = getFirstCapabilityNode(capabilityInfo);
                        if (wearNode != null) {
                            callback.onResolved(wearNode);
                            return;
                        }
                        // When no reachable node has the capability, falls back to any connected
                        // node, which may not have the app installed.
                        resolveFirstConnectedNode(callback, promise, errorCode);
                    })
                    .addOnFailureListener(error -> resolveFirstConnectedNode(callback, promise, errorCode));
        } catch (Throwable error) {
            promise.reject(errorCode, error);
        }
    }

    private void resolveFirstConnectedNode(NodeCallback callback, final Promise promise, String errorCode) {
        if (!ensureWearServicesAvailable(promise, errorCode)) return;
        try {
            Wearable.getNodeClient(reactContext)
                    .getConnectedNodes()
                    .addOnSuccessListener(nodes -> {
                        if (nodes == null || nodes.isEmpty()) {
                            // This code is fixed, regardless of the errorCode the caller passed
                            // in.
                            promise.reject("NO_CONNECTED_WEAR_NODE", "No connected Wear OS nodes were found.");
                            return;
                        }
                        callback.onResolved(nodes.get(0));
                    })
                    .addOnFailureListener(error -> promise.reject(errorCode, error));
        } catch (Throwable error) {
            promise.reject(errorCode, error);
        }
    }

    private Node getFirstCapabilityNode(CapabilityInfo capabilityInfo) {
        if (capabilityInfo == null || capabilityInfo.getNodes() == null || capabilityInfo.getNodes().isEmpty()) {
            return null;
        }
        // The capability returns a set of nodes, so "first" is simply iteration order and carries
        // no ranking.
        return capabilityInfo.getNodes().iterator().next();
    }

    /**
     * Checks only that the Play services package is installed, not its version or whether it is
     * enabled.
     */
    private boolean ensureWearServicesAvailable(Promise promise, String errorCode) {
        if (!isPackageInstalled("com.google.android.gms")) {
            promise.reject(errorCode, "Google Play services is not installed on this device.");
            return false;
        }
        return true;
    }

    /**
     * Built on first use with the direct executor and then kept for later launches.
     */
    private RemoteActivityHelper getRemoteActivityHelper() {
        if (remoteActivityHelper == null) {
            remoteActivityHelper = new RemoteActivityHelper(reactContext, directExecutor);
        }
        return remoteActivityHelper;
    }
}
