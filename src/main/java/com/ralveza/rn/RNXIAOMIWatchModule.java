/*
 * Exposes one promise-based call to JavaScript. It asks the Wearable node API for connected nodes
 * and resolves with the list's toString text, or rejects with NODE_API_ERROR and the exception on
 * failure.
 */
package com.ralveza.rn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.node.Node;

import java.util.List;

public class RNXIAOMIWatchModule extends ReactContextBaseJavaModule {

    /**
     * The context handed to Wearable.getNodeApi, which is the same one passed to the superclass.
     */
    private final ReactApplicationContext reactContext;

    public RNXIAOMIWatchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.RNXIAOMIWatchModule.
        return "RNXIAOMIWatchModule";
    }

    @ReactMethod
    public void getConnectedNodes(Promise promise) {
        // 使用 NodeApi 获取连接的节点
        Wearable.getNodeApi(reactContext).getConnectedNodes()
                .addOnSuccessListener(new com.xiaomi.xms.wearable.tasks.OnSuccessListener<List<Node>>() {
                    // The list is flattened with toString, so callers receive one string rather
                    // than an array.
                    @Override
                    public void onSuccess(List<Node> nodes) {
                        // 成功时返回节点列表
                        promise.resolve(nodes.toString());
                    }
                })
                .addOnFailureListener(new com.xiaomi.xms.wearable.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // 失败时返回错误
                        promise.reject("NODE_API_ERROR", "Failed to get connected nodes", e);
                    }
                });
    }
}
