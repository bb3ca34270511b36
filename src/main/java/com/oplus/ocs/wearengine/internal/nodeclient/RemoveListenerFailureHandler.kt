package com.oplus.ocs.wearengine.internal.nodeclient

import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object RemoveListenerFailureHandler : Function2<Int, Status, Status> {
    /**
     * requestId is ignored; the incoming status is logged and returned unchanged.
     */
    override fun invoke(requestId: Int, status: Status): Status {
        WearLogger.error(TAG, "removeListener() createFailedResult, status=" + status.statusMessage)
        return status
    }

    private const val TAG = "NodeClientImpl"
}
