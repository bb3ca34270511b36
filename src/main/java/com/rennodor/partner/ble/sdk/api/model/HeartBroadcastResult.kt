/*
 * Holds an Int protocolRet and a stop action that runs at most once, however often stop is called.
 */
package com.rennodor.partner.ble.sdk.api.model

import java.util.concurrent.atomic.AtomicBoolean

class HeartBroadcastResult internal constructor(
    val protocolRet: Int,
    private val stopAction: () -> Unit = {}
) {
    private val stopped = AtomicBoolean(false)

    fun stop() {
        // compareAndSet lets only the first caller, even among concurrent ones, flip the flag and
        // run stopAction.
        if (stopped.compareAndSet(false, true)) {
            stopAction()
        }
    }
}
