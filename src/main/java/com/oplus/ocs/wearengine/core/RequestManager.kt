/*
 * Runs WearableRequests on a worker pool after confirming the service connection, and keeps ack
 * requests in pendingRequests until notifyStatus, notifyResult or a timeout completes them. A
 * HandlerThread serves as the timer: each timeout is a delayed empty message whose what is the
 * request id, and both reply methods cancel it before taking the request out of the map. One
 * instance is shared per process through getInstance.
 */
package com.oplus.ocs.wearengine.core

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.oplus.ocs.base.task.TaskImpl
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class RequestManager(private val context: Context) {

    private val pendingRequests: ConcurrentHashMap<Int, WearableRequest<out Result>> = ConcurrentHashMap()

    private val thread: HandlerThread = HandlerThread("RequestManager")
    /**
     * What 0 starts a connection check on the pool; any other what is taken as a request id, and
     * ids from WearableRequest begin at 1.
     */
    private val callback = Handler.Callback {
        when (it.what) {
            WHAT_RECONNECT -> {
                WearLogger.info(TAG, "start reconnect")
                TaskExecutor.execute {
                    checkConnection()
                }
            }
            else -> {
                // Because removal from the map is atomic, a timeout and a late reply cannot both
                // complete the same request; whichever removes it first wins.
                pendingRequests.remove(it.what)?.complete(Status(ERROR_TIMEOUT))
            }
        }
        return@Callback false
    }
    private val mHandler: Handler

    init {
        thread.start()
        mHandler = Handler(thread.looper, callback)
    }

    private fun checkConnection(): Status {
        return WearEngineManagerProxy.getSingleInstance().connect()
    }

    fun <R : Result> enqueue(request: WearableRequest<R>, executorService: ExecutorService?): TaskImpl<R> {
        if (executorService == null) {
            TaskExecutor.execute {
                runRequest(request)
            }
        } else {
            executorService.execute {
                runRequest(request)
            }
        }
        return request.getTask()
    }

    private fun <R : Result> runRequest(request: WearableRequest<R>) {
        val status = checkConnection()
        // A failed connection check fails the task with that status and never calls the service.
        if (!status.isSuccess) {
            request.failWith(status)
            return
        }
        // Ack requests are stored before the service is called, so an answer that comes back at
        // once still finds its request.
        if (request.isAck()) {
            pendingRequests[request.getRequestId()] = request
        }
        val result = request.run(context)
        if (result.status.isSuccess) {
            if (request.isAck()) {
                // A timeout of -1 schedules no message, so the request waits only for a reply.
                if (request.getTimeOut() != -1L) {
                    mHandler.sendEmptyMessageDelayed(request.getRequestId(), request.getTimeOut())
                }
            } else {
                request.setResult(result)
            }
        } else {
            // For non-ack requests, which were never stored, this removal finds nothing.
            pendingRequests.remove(request.getRequestId())
            request.failWith(result.status)
        }
    }

    fun notifyStatus(requestId: Int, status: Status) {
        WearLogger.info(TAG, "notifyStatus requestId=$requestId status=$status")
        mHandler.removeMessages(requestId)
        val request = pendingRequests.remove(requestId)
        request?.complete(status)
    }

    fun notifyResult(requestId: Int, result: Result) {
        WearLogger.info(TAG, "notifyResult requestId=$requestId result=$result")
        mHandler.removeMessages(requestId)
        val request = pendingRequests.remove(requestId) as? WearableRequest<Result>
        request?.setResult(result)
    }

    companion object {

        const val DEFAULT_TIME_OUT = 15000L

        private const val WHAT_RECONNECT = 0

        private const val ERROR_TIMEOUT = 3015

        private const val TAG = "RequestManager"

        @Volatile
        private var INSTANCE: RequestManager? = null

        fun getInstance(context: Context): RequestManager {
            return INSTANCE ?: synchronized(RequestManager::class.java) {
                // The application context is stored so the singleton does not keep the caller's
                // context.
                INSTANCE ?: RequestManager(context.applicationContext).also { INSTANCE = it }
            }
        }

    }
}
