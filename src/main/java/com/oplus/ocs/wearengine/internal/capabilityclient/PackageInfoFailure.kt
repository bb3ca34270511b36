/*
 * Failure handler for package info requests: it logs the status message together with the request
 * id, then wraps the failed Status in a PackageInfoParcelable for the task.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import com.oplus.ocs.wearengine.bean.PackageInfoParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object PackageInfoFailure : (Int, Status) -> PackageInfoParcelable {
    override fun invoke(requestId: Int, status: Status): PackageInfoParcelable {
        WearLogger.error("CapabilityClientImpl", "getPackageInfo createFailedResult(), status=${status.statusMessage} requestId=$requestId")
        return PackageInfoParcelable(status)
    }
}
