/*
 * Serves node queries and node-change listeners by queuing each call through enqueueRequest, which
 * runs it on NodeManagerProxy with the caller's package name and maps failures through the
 * matching failure handler. Listener calls keep a local list in NodeListenerManager in step with
 * the one shared callback the service holds.
 */
package com.oplus.ocs.wearengine.internal.nodeclient

import android.content.Context
import android.os.Looper
import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.AnyListenerProxy
import com.oplus.ocs.wearengine.core.RequestDispatcher
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearEngineManagerProxy
import com.oplus.ocs.wearengine.core.WearLogger
import com.oplus.ocs.wearengine.nodeclient.NodeClient
import com.oplus.ocs.wearengine.nodeclient.NodeResult

internal class NodeClientImpl(context: Context, val proxy: NodeManagerProxy) :
        NodeClient(), RequestDispatcher {
    override val serviceClient: ServiceBinderClient<*>
        get() = proxy

    /**
     * A failed lookup is not retried; GetNodeFailureHandler turns the failure status into a
     * NodeParcelable, so the task still completes with a node result.
     */
    override fun getNode(): Task<NodeResult> {
        return enqueueRequest(
                onRequestTask = { context, _ ->
                    proxy.getNode(context.packageName)
                },
                onRequestFailure = GetNodeFailureHandler,
                autoRetry = false
        )
    }

    override fun addListener(onNodeChangedListener: NodeClient.OnNodeChangedListener): Task<Status> {
        WearLogger.info(TAG, "addListener")
        // Each listener is wrapped to be called on the main looper; OnNodeChangedListenerProxy is
        // a data class, so two wrappers of the same listener compare equal.
        NodeListenerManager.addListener(
                AnyListenerProxy(Looper.getMainLooper(), OnNodeChangedListenerProxy(onNodeChangedListener))
        )
        // The proxy is registered, and the service asked to add the shared callback, on every add,
        // not just the first.
        WearEngineManagerProxy.getSingleInstance().registerProxy(proxy)
        return enqueueRequest(
                onRequestTask = { context, _ ->
                    proxy.addListener(context.packageName)
                },
                onRequestFailure = AddListenerFailureHandler
        )
    }

    override fun removeListener(onNodeChangedListener: NodeClient.OnNodeChangedListener): Task<Status> {
        WearLogger.info(TAG, "removeListener")
        NodeListenerManager.removeListener(
                AnyListenerProxy(Looper.getMainLooper(), OnNodeChangedListenerProxy(onNodeChangedListener))
        )
        // The proxy is unregistered, and the service's shared callback removed, only when the
        // last local listener is gone.
        if (NodeListenerManager.hasNoListeners()) {
            WearLogger.debug(TAG, "removeListener removeClientProxy")
            WearEngineManagerProxy.getSingleInstance().unregisterProxy(proxy)
        }
        return enqueueRequest(
                onRequestTask = { context, _ ->
                    if (!NodeListenerManager.hasNoListeners()) {
                        return@enqueueRequest Status.SUCCESS
                    }
                    proxy.removeListener(context.packageName)
                },
                onRequestFailure = RemoveListenerFailureHandler
        )
    }

    companion object {
        private const val TAG = "NodeClientImpl"
    }
}
