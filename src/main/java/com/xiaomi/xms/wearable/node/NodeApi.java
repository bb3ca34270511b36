package com.xiaomi.xms.wearable.node;

import android.content.Context;

import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.List;

/**
 * Api to manager Wearable Node
 */
public class NodeApi extends WearableApi {

    public NodeApi(Context context) {
        super(context);
    }

    /**
     * Asynchronous method to retrieves the connected nodes.
     * @return A Task that can be used to query the result of the get connected nodes operation.  If
     *      successful, the Task.getResult() method will return a Node List object.
     */
    public Task<List<Node>> getConnectedNodes() {
        // The Task carries the connected nodes as a List<Node>. Read it with getResult only once
        // the Task is successful.
        return apiClient.getConnectedNodes();
    }

    /**
     * Asynchronous method to retrieve sub-information of the specified device.
     * @param nodeId Unique id of the specific device
     * @param dataItem the data item object
     * @return the information of the specified data item.
     */
    public Task<DataQueryResult> query(String nodeId, DataItem dataItem) {
        // The nodeId and dataItem pair picks what is queried. The answer comes back as a
        // DataQueryResult in the Task.
        return apiClient.queryData(nodeId, dataItem);
    }

    /**
     * Asynchronous method to subscribes a listener for the special data item
     * @param nodeId Unique id of the specific device
     * @param dataItem the data item object
     * @param listener a OnDataChangedListener implementation used to listen for data change
     *                 notification
     */
    public Task<Void> subscribe(String nodeId, DataItem dataItem, OnDataChangedListener listener) {
        // A subscription is identified by nodeId plus dataItem. unsubscribe takes the same pair
        // and no listener.
        return apiClient.subscribeData(nodeId, dataItem, listener);
    }

    /**
     * Asynchronous method to unsubscribes a listener for the special data item
     * @param nodeId Unique id of the specific device
     * @param dataItem the data item object
     * @return A Task that can be used to query the result of the unsubscribe data operation.
     *      It normally will return null and No exception is thrown if everything goes well.
     */
    public Task<Void> unsubscribe(String nodeId, DataItem dataItem) {
        // Pass the same nodeId and DataItem that were used in subscribe.
        return apiClient.unsubscribeData(nodeId, dataItem);
    }

    /**
     * Asynchronous method to determine whether the target app in the watch is installed.
     * @param nodeId Unique id of the specific device
     * @return A Task that can be used to query the result of the wear app is installed operation.
     *      It normally will return true if the target app in the watch is installed.
     */
    public Task<Boolean> isWearAppInstalled(String nodeId) {
        // Only a node id is passed here. Unlike launchWearApp, no package name selects the app.
        return apiClient.isWearAppInstalled(nodeId);
    }

    /**
     * Asynchronous method to launch target app in the watch.
     * @param nodeId Unique id of the specific device
     * @param packageName the name of the package where is need to open it on the watch.
     * @return A Task that can be used to query the result of the launch operation.
     *      It normally will return null and No exception is thrown if everything goes well.
     */
    public Task<Void> launchWearApp(String nodeId, String packageName) {
        // Takes an explicit packageName naming the app to open on that node.
        return apiClient.launchWearApp(nodeId, packageName);
    }
}
