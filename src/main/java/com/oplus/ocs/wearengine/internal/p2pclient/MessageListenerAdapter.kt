/*
 * Wraps a P2pClient message listener as a ResultCallback so it can be stored in a result-callback
 * registry, with equality and hashing taken from the wrapped listener.
 */
package com.oplus.ocs.wearengine.internal.p2pclient

import com.oplus.ocs.wearengine.bean.MessageEventParcelable
import com.oplus.ocs.wearengine.core.ResultCallback
import com.oplus.ocs.wearengine.p2pclient.P2pClient

/**
 * Forwards non-null message events to a [P2pClient.OnMessageReceivedListener].
 */
internal class MessageListenerAdapter(private val listener: P2pClient.OnMessageReceivedListener): ResultCallback<MessageEventParcelable> {

    override fun onResult(result: MessageEventParcelable?) {
        if (result != null) {
            listener.onMessageReceived(result)
        }
    }

    /**
     * Two adapters around the same listener compare equal, so an adapter built later for removal
     * matches the one built at registration.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageListenerAdapter
        return listener == other.listener
    }

    /**
     * Kept consistent with equals so equal adapters land in the same hash bucket.
     */
    override fun hashCode(): Int {
        return listener.hashCode()
    }

    override fun toString(): String {
        return "OnMessageReceivedListenerProxy(listener=$listener)"
    }

}
