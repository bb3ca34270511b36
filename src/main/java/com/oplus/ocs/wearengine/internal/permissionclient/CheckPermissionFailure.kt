/*
 * Builds the failure result for a permission check by logging the status message under the
 * PermissionClientImpl tag and wrapping that status in a PermissionResultParcelable; the request
 * id is ignored.
 */
package com.oplus.ocs.wearengine.internal.permissionclient

import com.oplus.ocs.wearengine.bean.PermissionResultParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.WearLogger

internal object CheckPermissionFailure : (Int, Status) -> PermissionResultParcelable {
    override fun invoke(requestId: Int, status: Status): PermissionResultParcelable {
        WearLogger.error(
            "PermissionClientImpl",
            "checkPermission() createFailedResult, status=" + status.statusMessage
        )
        return PermissionResultParcelable(status)
    }
}
