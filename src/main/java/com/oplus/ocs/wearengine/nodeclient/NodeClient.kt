/*
 * An abstract entry point that reports the current node and manages listeners told of connects and
 * disconnects; each method returns a Task instead of a direct value.
 */
package com.oplus.ocs.wearengine.nodeclient

import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Status

/**
 * 设备节点服务
 */
abstract class NodeClient {
    /**
     * 获取当前连接的设备节点
     */
    abstract fun getNode(): Task<NodeResult>

    /**
     * 添加设备连接状态监听
     */
    abstract fun addListener(onNodeChangedListener: OnNodeChangedListener): Task<Status>

    /**
     * 移除设备连接状态监听
     */
    abstract fun removeListener(onNodeChangedListener: OnNodeChangedListener): Task<Status>

    /**
     * Receives the Node of each peer as it connects or disconnects.
     */
    interface OnNodeChangedListener {
        fun onPeerConnected(node: Node)

        fun onPeerDisconnected(node: Node)
    }
}
