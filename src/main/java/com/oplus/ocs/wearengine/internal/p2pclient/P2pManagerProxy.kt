/*
 * Binds to the wear engine P2P service through ServiceBinderClient and implements IP2pManager by
 * forwarding each call to the bound manager. One proxy per process is built lazily from the
 * application context. Every forwarding override first runs checkManagerStatus and returns that
 * status when it is not a success. A null currentManager yields Status.fromCode(1001), and any
 * exception is logged and becomes Status(8). Two binder stubs receive callbacks from the service:
 * message events go to MessageEventHandler and file-transfer events go to FileTransferDispatcher,
 * and both stubs are registered under the app's own package name.
 */
package com.oplus.ocs.wearengine.internal.p2pclient

import android.content.Context
import android.os.IBinder
import com.oplus.ocs.wearengine.aidl.IFileTransferListener
import com.oplus.ocs.wearengine.aidl.IMessageListener
import com.oplus.ocs.wearengine.aidl.IP2pManager
import com.oplus.ocs.wearengine.bean.FileTransferPackageNameParcelable
import com.oplus.ocs.wearengine.bean.MessageEventParcelable
import com.oplus.ocs.wearengine.bean.SendFileInfoParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearLogger
import kotlin.jvm.JvmStatic

class P2pManagerProxy(context: Context) :
        ServiceBinderClient<IP2pManager>(context, ServiceBinderClient.TYPE_P2P, "P2pManagerProxy"), IP2pManager {

    companion object {
        /**
         * Volatile so a thread reading instance outside the lock sees a fully built proxy
         * published by another thread.
         */
        @Volatile
        private var instance: P2pManagerProxy? = null

        /**
         * Alias of obtain; both return the same shared proxy.
         */
        @JvmStatic
        fun getInstance(context: Context): P2pManagerProxy = obtain(context)

        @JvmStatic
        fun obtain(context: Context): P2pManagerProxy {
            // Double-checked locking: the first read skips the lock once the proxy exists, and the
            // second read inside the lock stops two threads that both saw null from each building
            // a proxy.
            return instance ?: synchronized(this) {
                // Stores the application context so the singleton keeps no short-lived context; a
                // context passed to later calls is ignored once the instance exists.
                instance ?: P2pManagerProxy(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Held in a field so the same binder object is passed to both the add and the remove calls,
     * letting the service match them.
     */
    private val messageListener = object : IMessageListener.Stub() {
        override fun onMessageReceived(message: MessageEventParcelable): Int {
            WearLogger.debug(tag, "onMessageReceived(), status=${message.status}")
            // Returns 1 when MessageEventHandler.publish reports true and -1 otherwise; the false
            // argument is passed through unchanged.
            return if (MessageEventHandler.publish(message, false)) 1 else -1
        }

        // Acks carry the requestId given to sendMessage and are routed to notifyStatus in the base
        // client.
        override fun onAck(requestId: Int, status: Status) {
            notifyStatus(requestId, status)
        }
    }

    /**
     * Forwards each file-transfer callback unchanged; FileTransferDispatcher replaces a null
     * fileInfo or fileName with an empty string before calling app listeners.
     */
    private val fileTransferListener = object : IFileTransferListener.Stub() {
        override fun onTransferRequested(taskId: String, fileSize: Long, fileName: String, fileInfo: String?) {
            FileTransferDispatcher.dispatchTransferRequested(taskId, fileSize, fileName, fileInfo)
        }

        override fun onProgressChanged(taskId: String, progress: Int) {
            FileTransferDispatcher.dispatchProgressChanged(taskId, progress)
        }

        override fun onTransferCompleted(taskId: String, fileName: String?, result: Int) {
            FileTransferDispatcher.dispatchTransferCompleted(taskId, fileName, result)
        }
    }

    /**
     * Registers both stubs as soon as binding succeeds; the returned Status values are not
     * checked.
     */
    override fun binderSuccess() {
        addMessageListener()
        addFileTransferListener()
    }

    /**
     * Repeats the same two registrations when the base client asks for listeners to be added
     * again.
     */
    override fun addClientListener() {
        WearLogger.debug(tag, "addClientListener")
        addMessageListener()
        addFileTransferListener()
    }

    /**
     * Turns the raw service binder into an IP2pManager that the overrides below call through
     * currentManager.
     */
    override fun getManager(iBinder: IBinder?): IP2pManager {
        return IP2pManager.Stub.asInterface(iBinder)
    }

    /**
     * The no-argument helpers fill in this app's package name and the stub fields, then go through
     * the guarded overrides below.
     */
    fun removeMessageListener(): Status {
        WearLogger.debug(tag, "removeMessageListener")
        return removeMessageListener(context.packageName, messageListener)
    }

    fun addMessageListener(): Status {
        WearLogger.debug(tag, "addMessageListener")
        return addMessageListener(context.packageName, messageListener)
    }

    fun addFileTransferListener(): Status {
        WearLogger.debug(tag, "addFileTransferListener")
        return addFileTransferListener(context.packageName, fileTransferListener)
    }

    fun removeFileTransferListener(): Status {
        return removeFileTransferListener(context.packageName, fileTransferListener)
    }

    /**
     * Every override below follows this guard: a failed check is returned as is, a null manager
     * gives code 1001, and any thrown exception becomes Status(8).
     */
    override fun addMessageListener(
            messageServiceName: String?, iMessageListener: IMessageListener?): Status {
        // run makes the checked Status the receiver, so isSuccess and this both refer to it.
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    WearLogger.debug(tag, "addMessageListener iMessageListener=$iMessageListener")
                    currentManager?.addMessageListener(messageServiceName, iMessageListener) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "addListener exception, $e")
                    Status(8)
                }
            }
        }
    }

    override fun removeMessageListener(
            messageServiceName: String?, iMessageListener: IMessageListener?): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this else {
                try {
                    currentManager?.removeMessageListener(messageServiceName, iMessageListener)
                            ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "removeListener exception, $e")
                    Status(8)
                }
            }
        }
    }

    /**
     * The requestId is echoed back through onAck, which is how a send's outcome reaches
     * notifyStatus.
     */
    override fun sendMessage(
            messageServiceName: String?, requestId: Int,
            path: String?, message: ByteArray?,
            awake: Boolean
    ): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.sendMessage(messageServiceName, requestId,
                        path, message, awake) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "sendMessage exception=$e requestId=$requestId")
                    Status(8)
                }
            }
        }
    }

    override fun getFileTransferPackageName(packageName: String?): FileTransferPackageNameParcelable {
        return checkManagerStatus().run {
            // The return exits this method itself, because run is inline; the failed status is
            // wrapped since the return type is a parcelable, not a Status.
            if (!isSuccess) return FileTransferPackageNameParcelable(this) else {
                try {
                    currentManager?.getFileTransferPackageName(packageName)
                            ?: FileTransferPackageNameParcelable(Status.fromCode(1001))
                } catch (e: Exception) {
                    WearLogger.error(tag, "getFileTransferPackageName exception, $e")
                    FileTransferPackageNameParcelable(Status(8))
                }
            }
        }
    }

    override fun addFileTransferListener(packageName: String?, iFileTransferListener: IFileTransferListener): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.addFileTransferListener(packageName, iFileTransferListener) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "addFileTransferListener exception, $e")
                    Status(8)
                }
            }
        }
    }

    override fun removeFileTransferListener(packageName: String?, listener: IFileTransferListener?): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.removeFileTransferListener(packageName, listener) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "removeFileTransferListener exception, $e")
                    Status(8)
                }
            }
        }
    }

    override fun sendFile(packageName: String, filePath: String, fileInfo: String): SendFileInfoParcelable {
        return checkManagerStatus().run {
            // Same early return as above, wrapping the failure in a SendFileInfoParcelable.
            if (!isSuccess) return SendFileInfoParcelable(this) else {
                try {
                    // Kept in a local so the raw reply is logged before the null fallback replaces
                    // it.
                    val sendFile = currentManager?.sendFile(packageName, filePath, fileInfo)
                    WearLogger.debug(tag, "sendFile sendFile, $sendFile")
                    sendFile ?: SendFileInfoParcelable(Status.fromCode(1001))
                } catch (e: Exception) {
                    WearLogger.error(tag, "sendFile exception, $e")
                    SendFileInfoParcelable(Status(8))
                }
            }
        }
    }

    /**
     * Same guard; packageName, taskId and extra are passed to the service without any checks, even
     * when null.
     */
    override fun receiveFile(packageName: String?, taskId: String?, extra: String?): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.receiveFile(packageName, taskId, extra) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "receiveFile exception, $e")
                    Status(8)
                }
            }
        }
    }

    /**
     * Same guard; taskId is forwarded unchecked.
     */
    override fun rejectFile(packageName: String?, taskId: String?): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.rejectFile(packageName, taskId) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "rejectFile exception, $e")
                    Status(8)
                }
            }
        }
    }

    /**
     * Same guard; packageName here is non-null, while taskId may be null.
     */
    override fun cancelFile(packageName: String, taskId: String?): Status {
        return checkManagerStatus().run {
            if (!isSuccess) this  else {
                try {
                    currentManager?.cancelFile(packageName, taskId) ?: Status.fromCode(1001)
                } catch (e: Exception) {
                    WearLogger.error(tag, "cancelFile exception, $e")
                    Status(8)
                }
            }
        }
    }
}
