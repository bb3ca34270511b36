/*
 * Failure handler for bound device list requests: it logs the failed Status's message and returns
 * a DeviceListParcelable built from that Status as the task's result.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.bean.DeviceListParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object BindDeviceListFailure : (Int, Status) -> DeviceListParcelable {
    override fun invoke(requestId: Int, status: Status): DeviceListParcelable {
        WearLogger.error("CapabilityClientImpl", "getBindDeviceList createFailedResult(), status=${status.statusMessage}")
        return DeviceListParcelable(status)
    }
}
