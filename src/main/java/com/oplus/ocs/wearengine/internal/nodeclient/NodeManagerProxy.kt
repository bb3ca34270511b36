/*
 * Binds to the node manager service and forwards node calls to it, using one INodeListener stub
 * for the whole app as the service-side callback. The stub's connect and disconnect callbacks both
 * go through notifyNodeChanged, which fills in a missing parcel and publishes the result to
 * NodeListenerManager for the local listeners. Each service call first checks the manager status
 * and returns that status when it is not a success; a null reply becomes code 1001 and a thrown
 * exception code 8. getInstance keeps one shared proxy per process.
 */
package com.oplus.ocs.wearengine.internal.nodeclient

import android.content.Context
import android.os.IBinder
import com.oplus.ocs.wearengine.aidl.INodeListener
import com.oplus.ocs.wearengine.aidl.INodeManager
import com.oplus.ocs.wearengine.bean.NodeParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearLogger
import kotlin.jvm.JvmStatic

internal class NodeManagerProxy(context: Context) : ServiceBinderClient<INodeManager>(context, ServiceBinderClient.TYPE_NODE, "NodeManagerProxy"), INodeManager {
    /**
     * Held for the proxy's lifetime, so add and remove pass the same stub object to the service.
     */
    private val nodeListener = object : INodeListener.Stub() {
        override fun onPeerConnected(nodeParcelable: NodeParcelable?) {
            WearLogger.info(this@NodeManagerProxy.TAG, "onPeerConnected()")
            this@NodeManagerProxy.notifyNodeChanged(true, nodeParcelable)
        }

        override fun onPeerDisconnected(nodeParcelable: NodeParcelable?) {
            WearLogger.info(this@NodeManagerProxy.TAG, "onPeerDisconnected()")
            this@NodeManagerProxy.notifyNodeChanged(false, nodeParcelable)
        }
    }

    override fun getManager(iBinder: IBinder?): INodeManager {
        return INodeManager.Stub.asInterface(iBinder)
    }

    /**
     * Attaches the shared stub under this app's package name, the same registration that
     * addListener(pkgName) makes.
     */
    override fun addClientListener() {
        WearLogger.info(TAG, "addClientListener")
        addListener(context.packageName, nodeListener)
    }

    fun notifyNodeChanged(appearNodeFlag: Boolean, nodeParcelable: NodeParcelable?) {
        var result = nodeParcelable
        // A connect event without a parcel re-registers the stub and fetches the node directly; if
        // that throws, the published parcel carries status code 6 with the exception message.
        if (appearNodeFlag) {
            if (result == null) {
                try {
                    WearLogger.info(TAG, "node is $appearNodeFlag, nodeParcelable is null")
                    addListener(context.packageName, nodeListener)
                    result = getNode(context.packageName)
                } catch (e: Exception) {
                    result = NodeParcelable(Status(6, e.message))
                }
            }
        } else if (result == null) {
            result = NodeParcelable(Status(6))
        }
        NodeListenerManager.publish(result, true)
    }

    override fun getNode(pkgName: String?): NodeParcelable {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return NodeParcelable(status)
        }
        return try {
            // manager is nullable, so a missing binder interface yields a 1001 parcel rather than
            // an exception.
            var result = manager?.getNode(pkgName)
            if (result == null) {
                result = NodeParcelable(Status.fromCode(1001))
            }
            return result
        } catch (e: Exception) {
            WearLogger.error(TAG, "removeListener exception, $e")
            NodeParcelable(Status(8))
        }

    }

    fun addListener(pkgName: String?): Status {
        WearLogger.info(TAG, "addListener")
        return addListener(pkgName, nodeListener)
    }

    fun removeListener(pkgName: String?): Status {
        return removeListener(pkgName, nodeListener)
    }

    override fun addListener(pkgName: String?, listener: INodeListener?): Status {
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }

        return try {
            WearLogger.info(TAG, "addListener to service")
            var result = manager?.addListener(pkgName, listener)
            if (result == null) {
                result = Status.fromCode(1001)
            }
            result
        } catch (e: Exception) {
            WearLogger.error(TAG, "addListener exception, $e")
            Status(8)
        }

    }

    override fun removeListener(pkgName: String?, listener: INodeListener?): Status{
        val status = checkManagerStatus()
        if (!status.isSuccess) {
            return status
        }

        return try {
            var result = manager?.removeListener(context.packageName, listener)
            if (result == null) {
                result = Status.fromCode(1001)
            }
            result
        } catch (e: Exception) {
            WearLogger.error(TAG, "removeListener exception, $e")
            Status(8)
        }

    }

    companion object {
        /**
         * Volatile so that the double-checked lock in getInstance sees a fully built instance from
         * other threads.
         */
        @Volatile private var instance: NodeManagerProxy? = null

        /**
         * 返回单例
         */
        @JvmStatic
        fun getInstance(context: Context): NodeManagerProxy {
            return instance ?: synchronized(this) {
                // Built from the application context, so the singleton does not hold a
                // shorter-lived context such as an Activity.
                instance ?: NodeManagerProxy(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
