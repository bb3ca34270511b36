/*
 * Failure handler for device module requests: it logs the failed Status's message and returns a
 * DeviceModuleParcelable built from that Status in place of real module data.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.bean.DeviceModuleParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object DeviceModuleFailure : (Int, Status) -> DeviceModuleParcelable {
    override fun invoke(requestId: Int, status: Status): DeviceModuleParcelable {
        WearLogger.error("CapabilityClientImpl", "getDeviceModule createFailedResult(), status=${status.statusMessage}")
        return DeviceModuleParcelable(status)
    }
}
