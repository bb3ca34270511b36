/*
 * Wraps a ResultCallback so each value reaches it on the thread of a given Looper;
 * AnyListenerManager uses equals to keep one proxy per looper and callback pair.
 */
package com.oplus.ocs.wearengine.core

import android.os.Handler
import android.os.Looper

internal class AnyListenerProxy<R>(private val looper: Looper, private val anyListener: ResultCallback<R>) {

    private val handler = Handler(looper)

    fun dispatch(result: R?) {
        // Posting rather than calling keeps onResult off the publisher's thread and in post order,
        // even when dispatch runs under the manager's lock.
        handler.post { deliver(result) }
    }

    private fun deliver(result: R?) {
        anyListener.onResult(result)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AnyListenerProxy<*>) {
            return false
        }
        if (looper != other.looper) {
            return false
        }
        if (anyListener != other.anyListener) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = looper.hashCode()
        result = 31 * result + anyListener.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnyListenerProxy(looper=$looper, anyListener=$anyListener)"
    }

}
