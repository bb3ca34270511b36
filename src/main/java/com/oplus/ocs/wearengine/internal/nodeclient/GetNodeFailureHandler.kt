package com.oplus.ocs.wearengine.internal.nodeclient

import com.oplus.ocs.wearengine.bean.NodeParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object GetNodeFailureHandler : Function2<Int, Status, NodeParcelable> {
    /**
     * requestId is ignored; the status is wrapped so the task still yields a node result that
     * carries the failure.
     */
    override fun invoke(requestId: Int, status: Status): NodeParcelable {
        WearLogger.error(TAG, "getNode() createFailedResult, status=" + status.statusMessage)
        return NodeParcelable(status)
    }

    private const val TAG = "NodeClientImpl"
}
