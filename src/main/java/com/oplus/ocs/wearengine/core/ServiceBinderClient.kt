/*
 * Base for clients of one service type: checkManagerStatus fetches a binder for that type, turns
 * it into the subclass's interface via getManager, and caches it in manager under the object's
 * lock. A death recipient clears the cache when the remote side dies, so the next check fetches
 * again. Requests and their replies go through the shared RequestManager, so every client's
 * pending requests sit in one map keyed by request id.
 */
package com.oplus.ocs.wearengine.core

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import com.oplus.ocs.base.task.TaskImpl
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import java.util.concurrent.ExecutorService

abstract class ServiceBinderClient<T : IInterface>(val context: Context, private val type: Int, val TAG: String) {
    protected var manager: T? = null

    protected fun getCurrentManager(): T? = manager

    protected val currentManager: T? @JvmName("currentManagerValue") get() = manager

    val tag: String get() = TAG

    fun asBinder(): IBinder? {
        return null
    }

    open fun addClientListener() {}

    abstract fun getManager(binder: IBinder?): T?

    open fun binderSuccess() {}

    /**
     * 检查 Manager 是否可用
     */
    fun checkManagerStatus(): Status {
        synchronized(this) {
            // A cached manager returns success without fetching a binder.
            if (manager != null) return Status.SUCCESS
            val iBinder = WearEngineManagerProxy.getSingleInstance().fetchBinder(this, type)
            WearLogger.info(TAG, "checkManagerStatus iBinder=$iBinder")
            // A null answer from fetchBinder maps to code 1001; an answer with a failed status
            // returns that status.
            if (iBinder == null) return Status.fromCode(1001)
            if (iBinder.status.isSuccess) {
                manager = getManager(iBinder.iBinder)
                manager?.asBinder()?.linkToDeath(deathRecipient, 0)
                binderSuccess()
                return Status.SUCCESS
            }
            return iBinder.status
        }
    }

    fun <R : Result> enqueue(request: WearableRequest<R>, executorService: ExecutorService?): TaskImpl<R> {
        return RequestManager.getInstance(context).enqueue(request, executorService)
    }

    fun notifyResult(requestId: Int, result: Result) {
        RequestManager.getInstance(context).notifyResult(requestId, result)
    }

    fun notifyStatus(requestId: Int, status: Status) {
        RequestManager.getInstance(context).notifyStatus(requestId, status)
    }

    protected fun clearManager(manager: T?) {
        this.manager = null
    }

    private val deathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            WearLogger.info(TAG, "binderDied")
            // Unlinks the recipient from the dead binder, then empties the cache so
            // checkManagerStatus reconnects.
            getCurrentManager()?.asBinder()?.unlinkToDeath(this, 0)
            clearManager(null)
        }
    }

    companion object {
        const val TYPE_CAPABILITY = 0 // 设备能力类型
        const val TYPE_NODE = 1 // 已连接设备类型
        const val TYPE_P2P = 2 // 点对点通信类型
        const val TYPE_DEVICE = 3
        const val TYPE_PERMISSION = 4 // 权限相关
    }
}
