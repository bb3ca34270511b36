/*
 * Wraps the remote IPermissionManager binder and keeps one process-wide instance, built from the
 * application context. Each call checks the manager status first and returns that status if it is
 * not a success. When currentManager is null the call yields Status.fromCode(1001), and an
 * exception from the remote call is logged and turned into Status(8). Permission answers come back
 * through a single listener stub, which is registered on binderSuccess or addClientListener and
 * which forwards results to notifyResult by request id.
 */
package com.oplus.ocs.wearengine.internal.permissionclient

import android.content.Context
import android.os.IBinder

import com.oplus.ocs.wearengine.aidl.IPermissionListener
import com.oplus.ocs.wearengine.aidl.IPermissionManager
import com.oplus.ocs.wearengine.bean.PermissionResultParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearLogger

internal class PermissionManagerProxy(context: Context) :
    ServiceBinderClient<IPermissionManager>(context, ServiceBinderClient.TYPE_PERMISSION, "PermissionManagerProxy"), IPermissionManager {

    /**
     * One stub per proxy, reused by both registration paths so the service always receives the
     * same binder object.
     */
    private val permissionListener: IPermissionListener = object : IPermissionListener.Stub() {
        // Logs the size and each permission's auth flag; an empty permissionInfo logs size=0 and
        // is still forwarded.
        override fun onRequestPermission(requestId: Int, packageInfo: PermissionResultParcelable) {
            WearLogger.debug(
                TAG,
                "onRequestPermission requestId=" + requestId + " grantResults" + " size="
                        + packageInfo.permissionInfo.size
            )
            for (item in packageInfo.permissionInfo) {
                WearLogger.debug(
                    TAG,
                    "onRequestPermission permission=" + item.getPermission() + " isAuth=" + item.isAuth()
                )
            }
            // The requestId here matches the one sent in requestPermission, which lets the waiting
            // request be completed.
            notifyResult(requestId, packageInfo)
        }
    }

    override fun addClientListener() {
        WearLogger.debug(TAG, "addClientListener")
        // The Status returned by addListener is discarded, so a failed registration is only
        // visible in the log.
        addListener(context.getPackageName(), permissionListener)
    }

    override fun addListener(packageName: String?, listener: IPermissionListener): Status {
        val managerStatus = checkManagerStatus()
        if (!managerStatus.isSuccess) {
            return managerStatus
        }
        var addListener: Status
        try {
            // A null currentManager falls back to 1001 rather than throwing.
            addListener = currentManager?.addListener(packageName, listener) ?: Status.fromCode(1001)
        } catch (tr: Exception) {
            WearLogger.error(TAG, "addListener exception, $tr")
            addListener = Status(8)
        }
        return addListener
    }

    override fun binderSuccess() {
        WearLogger.debug(TAG, "binderSuccess addListener")
        addListener(context.getPackageName(), permissionListener)
    }

    override fun checkPermission(
        packageName: String?,
        permissions: Array<out String>
    ): PermissionResultParcelable {
        WearLogger.debug(TAG, "checkPermission")
        val managerStatus = checkManagerStatus()
        if (!managerStatus.isSuccess) {
            // The manager status is wrapped so the return type stays PermissionResultParcelable.
            return PermissionResultParcelable(managerStatus)
        }
        var checkPermission: PermissionResultParcelable
        try {
            checkPermission = currentManager?.checkPermission(packageName, permissions)
                ?: PermissionResultParcelable(Status.fromCode(1001))
        } catch (tr: Exception) {
            WearLogger.error(TAG, "checkPermission exception, $tr")
            checkPermission = PermissionResultParcelable(Status(8))
        }
        return checkPermission
    }

    override fun requestPermission(
        packageName: String?,
        requestId: Int,
        permissions: Array<out String>,
        permissionTip: String
    ): Status {
        WearLogger.debug(TAG, "requestPermission")
        val managerStatus = checkManagerStatus()
        if (!managerStatus.isSuccess) {
            return managerStatus
        }
        var requestPermission: Status
        try {
            requestPermission = currentManager?.requestPermission(
                packageName,
                requestId,
                permissions,
                permissionTip
            ) ?: Status.fromCode(1001)
        } catch (tr: Exception) {
            WearLogger.error(TAG, "requestPermission exception, $tr")
            requestPermission = Status(8)
        }
        return requestPermission
    }

    override fun getManager(iBinder: IBinder?): IPermissionManager {
        return IPermissionManager.Stub.asInterface(iBinder)
    }

    companion object {
        /**
         * Volatile makes an instance published by one thread visible to the others.
         */
        @Volatile
        private var instance: PermissionManagerProxy? = null

        @JvmStatic
        fun getInstance(context: Context): PermissionManagerProxy {
            // Double-checked locking: the lock is taken only on first use, and the second check
            // stops a racing thread from creating a second proxy.
            return instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an Activity context.
                instance ?: PermissionManagerProxy(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
