/*
 * Adds the request id of a sent message, exposed as a getter function.
 */
package com.oplus.ocs.wearengine.p2pclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 发送消息的结果
 */
interface SendMessageResult : Result {
    fun getRequestId(): Int
}
