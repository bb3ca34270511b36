package com.oplus.ocs.wearengine.core

import android.content.Context
import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import java.util.concurrent.ExecutorService

interface RequestDispatcher {

    fun getServiceClient(): ServiceBinderClient<*>

    /**
     * With ack set, the task completes only through notifyResult, notifyStatus or the timeout in
     * milliseconds.
     */
    fun <R : Result> enqueueRequest(
            execute: (Context, Int) -> R,
            fail: (Int, Status) -> R,
            ack: Boolean = false,
            timeOut: Long = RequestManager.DEFAULT_TIME_OUT,
            executor: ExecutorService? = null
    ): Task<R> = getServiceClient().enqueue(WearableRequest(execute, fail, ack, timeOut), executor)

}
