/*
 * An incoming message with its request id, path, optional payload bytes and sender.
 */
package com.oplus.ocs.wearengine.p2pclient

/**
 * 收到的一条消息
 */
interface MessageEvent {
    val requestId: Int
    val path: String
    val data: ByteArray?
    val sourceNodeId: String
}
