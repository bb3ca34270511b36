/*
 * Adds one string identifier to the inherited status, for later reference.
 */
package com.oplus.ocs.wearengine.p2pclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 发送文件的结果，taskId 标识本次传输
 */
interface SendFileInfo : Result {
    val taskId: String
}
