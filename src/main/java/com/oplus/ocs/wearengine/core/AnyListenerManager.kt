package com.oplus.ocs.wearengine.core

import java.util.concurrent.CopyOnWriteArrayList

internal open class AnyListenerManager<R> {

    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<AnyListenerProxy<R>>()
    private var latestValue: R? = null

    fun addListener(listener: AnyListenerProxy<R>) {
        // Listeners are kept only once each, compared by looper and callback. A newly added
        // listener gets the latest sticky value right away. The lock keeps a concurrent add or
        // publish from storing it twice or sending it the same value twice.
        synchronized(lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                latestValue?.let {
                    listener.dispatch(it)
                }
            }
        }
        WearLogger.debug(TAG, "register size = " + listeners.size)
    }

    fun removeListener(listener: AnyListenerProxy<R>) {
        listeners.remove(listener)
        WearLogger.debug(TAG, "unregister size = " + listeners.size)
    }

    fun publish(value: R?, sticky: Boolean): Boolean {
        var newMergedValue = value
        // Dispatch is under the lock too, so a listener added meanwhile gets the value once.
        synchronized(lock) {
            if (sticky) {
                // A sticky value equal to the stored one is not sent again. The return value still
                // reports whether any listener is registered.
                if (isSameValue(latestValue, value)) {
                    return listeners.size > 0
                }
                newMergedValue = mergeValue(latestValue, value)
                if (sticky) {
                    latestValue = newMergedValue
                }
            }
            // Values that are not sticky reach only current listeners and are never stored.
            for (listener in listeners) {
                listener.dispatch(newMergedValue)
            }
        }
        return (listeners.size > 0)
    }

    fun hasNoListeners(): Boolean {
        return listeners.size == 0
    }

    protected open fun mergeValue(latestValue: R?, value: R?): R? {
        return value
    }

    protected open fun isSameValue(latestValue: R?, value: R?): Boolean {
        return if (latestValue == null) {
            value == null
        } else latestValue == value
    }

    companion object {

        private val TAG: String = "AnyListenerManager"
    }

}
