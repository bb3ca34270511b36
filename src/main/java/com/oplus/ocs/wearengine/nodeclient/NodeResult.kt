/*
 * The result of getNode: the inherited status plus the connected node.
 */
package com.oplus.ocs.wearengine.nodeclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 获取设备节点的结果
 */
interface NodeResult : Result {
    val node: Node
}
