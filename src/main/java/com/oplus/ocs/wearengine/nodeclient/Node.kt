/*
 * A connected peer device, known only by its node id string.
 */
package com.oplus.ocs.wearengine.nodeclient

/**
 * 已连接的设备节点
 */
interface Node {
    val nodeId: String
}
