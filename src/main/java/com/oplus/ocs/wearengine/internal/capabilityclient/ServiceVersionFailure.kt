/*
 * Failure handler for getServiceVersion: it logs the failed Status's message and returns a
 * ServiceVersionParcelable carrying that Status instead of the fixed success values.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object ServiceVersionFailure : (Int, Status) -> ServiceVersionParcelable {
    override fun invoke(requestId: Int, status: Status): ServiceVersionParcelable {
        WearLogger.error("CapabilityClientImpl", "getServiceVersion() createFailedResult, status=${status.statusMessage}")
        return ServiceVersionParcelable(status)
    }
}
