/*
 * Receives a value, possibly null, on the proxy's looper thread.
 */
package com.oplus.ocs.wearengine.core

interface ResultCallback<R> {

    fun onResult(result: R?)

}
