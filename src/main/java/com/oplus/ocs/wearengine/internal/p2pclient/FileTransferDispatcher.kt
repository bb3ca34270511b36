package com.oplus.ocs.wearengine.internal.p2pclient

import com.oplus.ocs.wearengine.p2pclient.P2pClient
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends file-transfer callbacks arriving from the binder to every registered listener, in
 * registration order.
 */
internal object FileTransferDispatcher {

    /**
     * Copy-on-write lets dispatch iterate while listeners are added or removed. Each dispatch
     * works on a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<P2pClient.OnFileTransferListener>()

    @JvmStatic
    fun addListener(listener: P2pClient.OnFileTransferListener) {
        // Adding a listener that is already registered does nothing, so it is not called twice per
        // event. addIfAbsent checks and adds in one step, so concurrent adds store it once.
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeListener(listener: P2pClient.OnFileTransferListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun hasNoListeners(): Boolean = listeners.isEmpty()

    @JvmStatic
    fun dispatchTransferRequested(taskId: String, fileSize: Long, fileName: String, fileInfo: String?) {
        // If a listener throws, the listeners after it miss this event.
        listeners.forEach { it.onTransferRequested(taskId, fileSize, fileName, fileInfo ?: "") }
    }

    @JvmStatic
    fun dispatchProgressChanged(taskId: String, progress: Int) {
        listeners.forEach { it.onProgressChanged(taskId, progress) }
    }

    @JvmStatic
    fun dispatchTransferCompleted(taskId: String, fileName: String?, result: Int) {
        listeners.forEach { it.onTransferCompleted(taskId, fileName ?: "", result) }
    }
}
