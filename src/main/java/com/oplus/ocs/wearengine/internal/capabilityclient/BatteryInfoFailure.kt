/*
 * Failure handler for battery info requests: given a request id and a failed Status, it logs the
 * status message and returns a BatteryInfoParcelable built from that Status.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.bean.BatteryInfoParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object BatteryInfoFailure : (Int, Status) -> BatteryInfoParcelable {
    override fun invoke(requestId: Int, status: Status): BatteryInfoParcelable {
        WearLogger.error("CapabilityClientImpl", "getBatteryInfo createFailedResult(), status=${status.statusMessage}")
        return BatteryInfoParcelable(status)
    }
}
