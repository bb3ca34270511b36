/*
 * Client-side proxy for a bound capability service. Each ICapabilityManager call first checks the
 * binding with checkManagerStatus, then forwards to the current manager, and any failure comes
 * back as a Status value instead of being thrown. Asynchronous answers arrive through one
 * ICapabilityListener stub, which passes each answer with its requestId to notifyStatus or
 * notifyResult from ServiceBinderClient. The listener is registered under the app's package name
 * from both addClientListener and binderSuccess. getInstance builds one process-wide instance from
 * the application context.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import android.content.Context
import android.os.IBinder
import com.oplus.ocs.wearengine.aidl.ICapabilityListener
import com.oplus.ocs.wearengine.aidl.ICapabilityManager
import com.oplus.ocs.wearengine.bean.BatteryInfoParcelable
import com.oplus.ocs.wearengine.bean.DeviceListParcelable
import com.oplus.ocs.wearengine.bean.DeviceModuleParcelable
import com.oplus.ocs.wearengine.bean.PackageInfoParcelable
import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearLogger

@Suppress("unused")
class CapabilityManagerProxy(context: Context) : ServiceBinderClient<ICapabilityManager>(context, ServiceBinderClient.TYPE_CAPABILITY, "CapabilityManagerProxy"), ICapabilityManager {
    companion object {

        /**
         * Volatile so that a thread reading without the lock sees a fully published instance.
         */
        @Volatile
        private var instance: CapabilityManagerProxy? = null

        @JvmStatic
        fun getInstance(context: Context): CapabilityManagerProxy {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // check inside synchronized stops two threads that both saw null from building two
            // proxies.
            return instance ?: synchronized(this) {
                // The application context is stored instead of the caller's, so a process-wide
                // singleton does not keep an Activity alive.
                instance ?: CapabilityManagerProxy(context.applicationContext).also { instance = it }
            }
        }
    }


    /**
     * One stub serves every request and tells replies apart only by requestId, so overlapping
     * requests need distinct ids.
     */
    private val capabilityListener = object : ICapabilityListener.Stub() {
        // An acknowledgement carries only a Status, so it goes to notifyStatus rather than
        // notifyResult.
        override fun onAck(requestId: Int, status: Status) {
            notifyStatus(requestId, status)
        }

        // Only status.statusMessage is logged, and the whole parcel is then handed on under its
        // requestId.
        override fun onGetPackageInfo(requestId: Int, packageInfo: PackageInfoParcelable) {
            WearLogger.info(tag, "onGetPackageInfo(), requestId=$requestId, result=${packageInfo.status.statusMessage}")
            notifyResult(requestId, packageInfo)
        }

        override fun onGetServiceVersion(requestId: Int, serviceVersion: ServiceVersionParcelable) {
            WearLogger.info(tag, "onGetServiceVersion(), requestId=$requestId, result=${serviceVersion.status.statusMessage}")
            notifyResult(requestId, serviceVersion)
        }
    }

    override fun addClientListener() {
        addListener(context.packageName, capabilityListener)
    }

    /**
     * asInterface wraps a remote binder in a proxy, or returns the local object when the service
     * runs in the same process; a null binder gives null.
     */
    override fun getManager(binder: IBinder?): ICapabilityManager? {
        return ICapabilityManager.Stub.asInterface(binder)
    }

    /**
     * Registration is repeated here, so the listener is attached again each time binderSuccess is
     * invoked, not only when addClientListener is called.
     */
    override fun binderSuccess() {
        addListener(context.packageName, capabilityListener)
    }

    /**
     * Every forwarding method in this class follows this sequence. A failing checkManagerStatus
     * result is returned unchanged, a null current manager yields Status.fromCode(1001), and any
     * Exception from the call, such as a remote failure, is logged and mapped to Status(8).
     */
    override fun getServiceVersion(packageName: String, requestId: Int, awake: Boolean): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.getServiceVersion(packageName, requestId, awake) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "getServiceVersion exception, $throwable")
            Status(8)
        }
    }

    override fun getPackageInfo(packageName: String?, requestId: Int, awake: Boolean): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.getPackageInfo(packageName, requestId, awake) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "getPackageInfo exception, $throwable")
            Status(8)
        }
    }

    override fun checkInstalled(packageName: String?, requestId: Int, awake: Boolean): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.checkInstalled(packageName, requestId, awake) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "checkInstalled exception, $throwable")
            Status(8)
        }
    }

    /**
     * All seven arguments are forwarded unchanged, and the caller gets back the same failure
     * statuses as the other forwarding methods.
     */
    override fun tryAwaken(packageName: String?, requestId: Int, action: String?, awakenType: Int, extraName: String, extraValue: String, awake: Boolean): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.tryAwaken(packageName, requestId, action, awakenType, extraName, extraValue, awake) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "tryAwaken exception, $throwable")
            Status(8)
        }
    }

    override fun tryOpenUrl(packageName: String, requestId: Int, url: String, awake: Boolean): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.tryOpenUrl(packageName, requestId, url, awake) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "tryOpenUrl exception, $throwable")
            Status(8)
        }
    }

    /**
     * This goes through the same check. If the manager is not ready, registration from
     * addClientListener or binderSuccess only returns the failing Status, and no listener is
     * attached.
     */
    override fun addListener(packageName: String, listener: ICapabilityListener?): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.addListener(packageName, listener) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "addListener exception, $throwable")
            Status(8)
        }
    }

    /**
     * Methods that return a parcel instead of a Status wrap the same failure statuses in that
     * parcel type. Callers therefore read the outcome from the parcel's status, not from an
     * exception.
     */
    override fun getBatteryInfo(packageName: String?, requestId: Int): BatteryInfoParcelable {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return BatteryInfoParcelable(status)
        }
        return try {
            getCurrentManager()?.getBatteryInfo(packageName, requestId) ?: BatteryInfoParcelable(Status.fromCode(1001))
        } catch (throwable: Exception) {
            WearLogger.error(tag, "getBatteryInfo exception, $throwable")
            BatteryInfoParcelable(Status(8))
        }
    }

    /**
     * Same mapping as getBatteryInfo, with the failure wrapped in a DeviceListParcelable.
     */
    override fun getBindDeviceList(packageName: String?, requestId: Int): DeviceListParcelable {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return DeviceListParcelable(status)
        }
        return try {
            getCurrentManager()?.getBindDeviceList(packageName, requestId) ?: DeviceListParcelable(Status.fromCode(1001))
        } catch (throwable: Exception) {
            WearLogger.error(tag, "getBindDeviceList exception, $throwable")
            DeviceListParcelable(Status(8))
        }
    }

    /**
     * Same mapping again, with the failure wrapped in a DeviceModuleParcelable.
     */
    override fun getDeviceModule(packageName: String?, requestId: Int): DeviceModuleParcelable {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return DeviceModuleParcelable(status)
        }
        return try {
            getCurrentManager()?.getDeviceModule(packageName, requestId) ?: DeviceModuleParcelable(Status.fromCode(1001))
        } catch (throwable: Exception) {
            WearLogger.error(tag, "getBindDeviceList exception, $throwable")
            DeviceModuleParcelable(Status(8))
        }
    }

    /**
     * Mirrors addListener with the same check, forward and exception mapping, so a failed removal
     * comes back as a Status.
     */
    override fun removeListener(packageName: String, listener: ICapabilityListener?): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }
        return try {
            getCurrentManager()?.removeListener(packageName, listener) ?: Status.fromCode(1001)
        } catch (throwable: Exception) {
            WearLogger.error(tag, "removeListener exception, $throwable")
            Status(8)
        }
    }
}
