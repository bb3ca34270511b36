/*
 * Adapts a public OnNodeChangedListener to a ResultCallback: a null result is dropped, a
 * successful status means connected, and any other status means disconnected.
 */
package com.oplus.ocs.wearengine.internal.nodeclient

import com.oplus.ocs.wearengine.bean.NodeParcelable
import com.oplus.ocs.wearengine.core.ResultCallback
import com.oplus.ocs.wearengine.nodeclient.NodeClient

internal data class OnNodeChangedListenerProxy(private val listener: NodeClient.OnNodeChangedListener) : ResultCallback<NodeParcelable> {
    override fun onResult(result: NodeParcelable?) {
        if (result != null) {
            if (result.status.isSuccess) {
                listener.onPeerConnected(result)
            } else {
                listener.onPeerDisconnected(result)
            }
        }
    }
}
