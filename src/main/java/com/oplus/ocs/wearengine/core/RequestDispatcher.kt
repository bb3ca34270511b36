package com.oplus.ocs.wearengine.core

import android.content.Context
import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import java.util.concurrent.ExecutorService

interface RequestDispatcher {

    val serviceClient: ServiceBinderClient<*>

    /**
     * autoRetry marks a request whose answer comes later (an ack): the task then completes only
     * through notifyResult, notifyStatus or the timeout in milliseconds.
     */
    fun <R : Result> enqueueRequest(
            onRequestTask: (Context, Int) -> R,
            onRequestFailure: (Int, Status) -> R,
            autoRetry: Boolean = false,
            timeOut: Long = RequestManager.DEFAULT_TIME_OUT,
            executor: ExecutorService? = null
    ): Task<R> = serviceClient.enqueue(WearableRequest(onRequestTask, onRequestFailure, autoRetry, timeOut), executor)

}
