/*
 * Implements PermissionClient by passing each call to enqueueRequest as a lambda that receives a
 * context and a request id, plus a failure function that builds a result from a Status. A check
 * only forwards the app's own package name and the permissions to the proxy. A request first
 * registers with the proxy under the request id and, only on success, opens a view intent carrying
 * that id, the package, the permissions and the tip. The proxy's listener later passes the same
 * request id to notifyResult.
 */
package com.oplus.ocs.wearengine.internal.permissionclient

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.bean.PermissionResultParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.RequestDispatcher
import com.oplus.ocs.wearengine.permissionclient.PermissionClient
import com.oplus.ocs.wearengine.permissionclient.PermissionResult

internal class PermissionClientImpl(
    context: Context,
    val proxy: PermissionManagerProxy
) : PermissionClient(), RequestDispatcher {

    override fun checkPermission(permissions: Array<out String>): Task<PermissionResult> {
        return enqueueRequest({ context, _ ->
            proxy.checkPermission(context.packageName, permissions)
        }, CheckPermissionFailure)
    }

    override fun requestPermission(
        permissionTip: String,
        permissions: Array<out String>
    ): Task<PermissionResult> {
        // The requestId given by enqueueRequest is sent both to the proxy and in the intent, so
        // the answer can be matched to this call.
        return enqueueRequest({ context, requestId ->
            val status: Status = proxy.requestPermission(
                context.packageName,
                requestId,
                permissions,
                permissionTip
            )
            // A failed registration skips the activity launch, and the failed status is still
            // returned below.
            if (status.isSuccess) {
                Intent(Intent.ACTION_VIEW).run {
                    // The permissions are joined with commas into one query parameter, so a
                    // permission name that contains a comma would be split on the other side.
                    data = Uri.parse("healthap://app/path=150").buildUpon()
                        .appendQueryParameter("extra_launch_type", "7")
                        .appendQueryParameter("request_package", context.packageName)
                        .appendQueryParameter("request_id", requestId.toString())
                        .appendQueryParameter("permission_array", permissions.joinToString(","))
                        .appendQueryParameter("permission_tip", permissionTip)
                        .build()
                    // startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
                    // otherwise Android throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(this)
                }
            }
            return@enqueueRequest PermissionResultParcelable(status)
        }, RequestPermissionFailure, true, -1L)
    }

    /**
     * Exposes the proxy as the binder client that RequestDispatcher works with.
     */
    override val serviceClient: ServiceBinderClient<*>
        get() = proxy
}
