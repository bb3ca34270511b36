/*
 * One service call and the task that carries its outcome. run invokes the call with the request
 * id, turning any exception into a failure with code 8; complete and setResult finish the task
 * later for ack requests. The lock covers a reply that lands before run stores its result:
 * complete then saves the status in earlyStatus, and run finishes the task as soon as it stores
 * the result. Ids come from one shared counter starting at 1, and equality follows the id alone.
 */
package com.oplus.ocs.wearengine.core

import android.content.Context
import com.oplus.ocs.base.task.TaskImpl
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import java.util.concurrent.atomic.AtomicInteger
import kotlin.properties.Delegates

class WearableRequest<R : Result>(
        private val execute: (Context, Int) -> R,
        private val fail: (Int, Status) -> R,
        private val isAck: Boolean,
        private val timeOut: Long
) {
    private var task: TaskImpl<R> = TaskImpl()
    /**
     * complete reads this only after ran is set, which happens after it is assigned, so the
     * not-null delegate does not throw there.
     */
    private var resultReal by Delegates.notNull<Result>()
    /**
     * A success ack that came before run stored its result; run delivers it once stored.
     */
    private var earlyStatus: Status? = null
    private var ran = false

    fun run(context: Context): R {
        val result = try {
            execute.invoke(context, getRequestId())
        } catch (e: Exception) {
            WearLogger.error(TAG, "execute, Exception $e")
            fail.invoke(getRequestId(), Status(8, e.message))
        }
        val early = synchronized(this) {
            resultReal = result
            ran = true
            earlyStatus
        }
        early?.let { complete(it) }
        return result
    }

    fun failWith(status: Status) {
        task.setResult(fail.invoke(getRequestId(), status))
    }

    fun setResult(result: R) {
        task.setResult(result)
    }

    fun complete(status: Status) {
        if (status.isSuccess) {
            synchronized(this) {
                if (!ran) {
                    earlyStatus = status
                    return
                }
            }
            // A success reply finishes the task with run's own result, not with a value carried by
            // the reply.
            setResult(resultReal as R)
        } else {
            failWith(status)
        }
    }

    private val id: Int by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        idCounter.incrementAndGet()
    }

    fun getRequestId() = id

    fun getTask() = task

    fun getTimeOut() = timeOut

    fun isAck() = isAck

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other?.javaClass != WearableRequest::class.java -> false
            else -> getRequestId() == (other as WearableRequest<*>).getRequestId()
        }
    }

    override fun hashCode(): Int {
        return Integer.hashCode(getRequestId())
    }

    companion object {
        private val idCounter = AtomicInteger(0)

        private const val TAG = "WearableRequest"
    }
}
