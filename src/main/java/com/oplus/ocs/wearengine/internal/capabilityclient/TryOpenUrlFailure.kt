/*
 * Failure handler for tryOpenUrl: it logs the status message with the request id and returns the
 * incoming Status unchanged as the result.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object TryOpenUrlFailure : (Int, Status) -> Status {
    override fun invoke(requestId: Int, status: Status): Status {
        WearLogger.error("CapabilityClientImpl", "tryOpenUrl() createFailedResult, status=${status.statusMessage} requestId=$requestId")
        return status
    }
}
