/*
 * Client-side peer-to-peer messaging and file transfer, where each public call logs, then passes a
 * lambda and a fallback to enqueueRequest. The lambda receives a Context and request id and calls
 * the matching P2pManagerProxy method; the fallback turns a request id and a failure Status into
 * the method's result type. Listener methods keep local listener sets in MessageEventHandler or
 * FileTransferDispatcher and register or unregister the proxy with the WearEngineManagerProxy
 * singleton. File calls turn paths into FileProvider content URIs and grant them to the
 * file-transfer package that the proxy reports before passing the URI string on.
 */
package com.oplus.ocs.wearengine.internal.p2pclient

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.bean.SendFileInfoParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.common.utils.ProviderAuthorities
import com.oplus.ocs.wearengine.core.AnyListenerProxy
import com.oplus.ocs.wearengine.core.RequestDispatcher
import com.oplus.ocs.wearengine.core.RequestManager
import com.oplus.ocs.wearengine.core.ServiceBinderClient
import com.oplus.ocs.wearengine.core.WearEngineManagerProxy
import com.oplus.ocs.wearengine.core.WearLogger
import com.oplus.ocs.wearengine.p2pclient.P2pClient
import com.oplus.ocs.wearengine.p2pclient.SendFileInfo
import com.oplus.ocs.wearengine.p2pclient.SendMessageResult
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class P2pClientImpl(context: Context, val proxy: P2pManagerProxy) : P2pClient(),
    RequestDispatcher {
    /**
     * A single-thread executor, passed only by sendMessage, so the message sends given to it run
     * one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun sendMessage(
        path: String,
        data: ByteArray,
        awake: Boolean,
        targetPackageName: String
    ): Task<SendMessageResult> {

        // This is the only request here that passes extra arguments to enqueueRequest: a flag,
        // RequestManager's default timeout and the private executor.
        return enqueueRequest(
            {
                context,
                requestId ->
                WearLogger.i(TAG, "sendMessage(), " +
                        "path=$path, length=${data.size}, requestId=$requestId")

                val packageName = context.packageName
                // Example: own package "com.a" with target "com.b" gives "com.a,com.b"; an empty
                // target sends just "com.a".
                val sendPackageNames = if (targetPackageName.isNotEmpty()) "$packageName,$targetPackageName" else packageName
                val status =
                    proxy.sendMessage(sendPackageNames, requestId, path, data, awake)
                // The proxy's Status is wrapped with the request id, so the caller can match the
                // result to the id that was logged.
                SendMessageResultImpl(requestId, status)
            },
            SendMessageFallback,
            true,
            RequestManager.DEFAULT_TIME_OUT,
            executor
        )
    }

    override fun addMessageListener(onMessageReceivedListener: P2pClient.OnMessageReceivedListener): Task<Status> {
        WearLogger.i(TAG, "addMessageListener")
        // The caller's listener is adapted and bound to the main Looper before it is stored with
        // MessageEventHandler.
        MessageEventHandler.addListener(
            AnyListenerProxy(
                Looper.getMainLooper(),
                MessageListenerAdapter(onMessageReceivedListener)
            )
        )

        // The proxy is registered on every add, before the service-side request is queued.
        WearEngineManagerProxy.getSingleInstance().registerProxy(proxy)

        return enqueueRequest({ _, _ ->
            proxy.addMessageListener()
        }, AddMessageListenerFallback)
    }

    override fun removeMessageListener(onMessageReceivedListener: P2pClient.OnMessageReceivedListener): Task<Status> {
        WearLogger.i(TAG, "removeMessageListener")
        // A new wrapper is built for removal, so it only finds the stored one if
        // MessageEventHandler matches wrappers by their wrapped listener rather than by identity.
        val listenerProxy = AnyListenerProxy(Looper.getMainLooper(), MessageListenerAdapter(onMessageReceivedListener))
        MessageEventHandler.removeListener(listenerProxy)
        // The proxy is unregistered only once the last local listener is gone; removing one of two
        // listeners leaves it registered.
        if (MessageEventHandler.hasNoListeners()) {
            WearLogger.d(TAG, "removeMessageListener removeClientProxy")
            WearEngineManagerProxy.getSingleInstance().unregisterProxy(proxy)
        }
        return enqueueRequest({ _, _ ->
            // The service-side listener is only removed once no local listener is left
            if (!MessageEventHandler.hasNoListeners()) {
                return@enqueueRequest Status.SUCCESS
            }
            proxy.removeMessageListener()
        }, RemoveMessageListenerFallback)
    }

    override fun sendFile(
        filePath: String,
        fileInfo: String,
        targetPackageName: String
    ): Task<SendFileInfo> {
        WearLogger.i(TAG, "[sendFile] filePath=$filePath")

        return enqueueRequest({ context, requestID ->
            WearLogger.i(TAG, "sendFile requestId=$requestID")
            val file = File(filePath)
            // The URI is built with proxy.context and its FileProvider authority; FileProvider
            // throws IllegalArgumentException for a file outside its configured paths.
            val fileUri = FileProvider.getUriForFile(
                proxy.context,
                ProviderAuthorities.getFileProviderAuthority(proxy.context),
                file
            )
            // Read access is enough here because the transfer side only reads the outgoing file.
            grantUriPermission(context, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            var packageName = context.packageName
            if (targetPackageName.isNotEmpty()) {
                // Same comma-joined sender list as sendMessage, for example "com.a,com.b".
                packageName += ",$targetPackageName"
            }
            proxy.sendFile(packageName, fileUri.toString(), fileInfo)
        }, SendFileFallback)
    }

    override fun cancelFile(taskId: String): Task<Status> {

        return enqueueRequest({ context, _ ->
            WearLogger.i(TAG, "cancelFile taskId=$taskId")
            // The cancel is scoped by the caller's package name as well as the task id.
            proxy.cancelFile(context.packageName, taskId)
        }, CancelFileFallback)
    }

    override fun receiveFile(taskId: String, filePath: String): Task<Status> {
        WearLogger.i(TAG, "receiveFile filePath=$filePath")
        return enqueueRequest({ context, _ ->
            val file = File(filePath)
            val parentFile = file.parentFile
            // A path with no directory part, such as "in.bin", has a null parent and fails at once
            // with Status(202).
            if (parentFile == null) {
                Status(202)
            } else {
                WearLogger.i(TAG, "receiveFile mkdirs=" + parentFile.path + " exists=" + parentFile.exists())
                // mkdirs creates the whole missing directory chain; if it reports failure the
                // request ends with the same Status(202).
                if (!parentFile.exists()) {
                    val result = parentFile.mkdirs()

                    WearLogger.i(TAG, "receiveFile mkdirs=$result")
                    if (!result) {
                        return@enqueueRequest Status(202)
                    }
                }
                // An existing file is reused; otherwise an empty one is created, and createNewFile
                // returning false also yields Status(202).
                if (file.exists() || file.createNewFile()) {
                    val fileUri = FileProvider.getUriForFile(
                        proxy.context,
                        ProviderAuthorities.getFileProviderAuthority(proxy.context),
                        file
                    )
                    // Both read and write are granted because the received data is written through
                    // this URI into the target file.
                    grantUriPermission(
                        context,
                        fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    proxy.receiveFile(context.packageName, taskId, fileUri.toString())
                } else {
                    Status(202)
                }
            }
        }, ReceiveFileFallback)
    }

    override fun rejectFile(taskId: String): Task<Status> {

        // The reject is scoped by the caller's package name and the task id.
        return enqueueRequest({ context, _ ->
            proxy.rejectFile(context.packageName, taskId)
        }, RejectFileFallback)
    }

    override fun addFileTransferListener(listener: P2pClient.OnFileTransferListener): Task<Status> {
        WearLogger.d(TAG, "addFileTransferListener")
        // Unlike message listeners, file-transfer listeners are stored as given, without a
        // Looper-bound wrapper.
        FileTransferDispatcher.addListener(listener)

        WearEngineManagerProxy.getSingleInstance().registerProxy(proxy)

        return enqueueRequest({ _, _ ->
            proxy.addFileTransferListener()
        }, AddFileTransferFallback)
    }

    override fun removeFileTransferListener(listener: P2pClient.OnFileTransferListener): Task<Status> {
        WearLogger.d(TAG, "removeFileTransferListener")
        FileTransferDispatcher.removeListener(listener)
        // Mirrors removeMessageListener: the proxy stays registered while any file-transfer
        // listener remains.
        if (FileTransferDispatcher.hasNoListeners()) {
            WearLogger.d(TAG, "removeFileTransferListener removeClientProxy")
            WearEngineManagerProxy.getSingleInstance().unregisterProxy(proxy)
        }
        return enqueueRequest({ _, _ ->
            // The service-side listener is only removed once no local listener is left
            if (!FileTransferDispatcher.hasNoListeners()) {
                return@enqueueRequest Status.SUCCESS
            }
            proxy.removeFileTransferListener()
        }, RemoveFileTransferListenerFallback)
    }

    /**
     * Exposes the proxy as the overridden ServiceBinderClient property.
     */
    override val serviceClient: ServiceBinderClient<*>
        get() = proxy

    /**
     * Used both for proxy results and for the fallback, so a failed send still carries its request
     * id.
     */
    private class SendMessageResultImpl(private val id: Int, private val result: Status) :
        SendMessageResult {
        override val status: Status
            get() = result

        override fun getRequestId(): Int {
            return id
        }
    }

    /**
     * Logs the failure and wraps the given Status with the request id in the same result type as a
     * successful send.
     */
    private object SendMessageFallback : (Int, Status) -> SendMessageResult {
        override fun invoke(requestId: Int, status: Status): SendMessageResult {
            WearLogger.e(
                TAG, "sendMessage() createFailedResult, " +
                        "status=${status.statusMessage}, requestId=$requestId"
            )
            return SendMessageResultImpl(requestId, status)
        }
    }

    /**
     * Like the other Status-returning fallbacks below, it logs and hands back the failure Status
     * unchanged.
     */
    private object AddMessageListenerFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.e(
                TAG, "addMessageListener() createFailedResult, " +
                        "status=${status.statusMessage}"
            )
            return status
        }
    }

    private object RemoveMessageListenerFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.e(
                TAG, "removeMessageListener() createFailedResult, " +
                        "status=${status.statusMessage}"
            )
            return status
        }
    }

    /**
     * A failed send is reported as a SendFileInfoParcelable built from the failure Status.
     */
    private object SendFileFallback : (Int, Status) -> SendFileInfo {
        override fun invoke(requestId: Int, status: Status): SendFileInfo {
            WearLogger.i(TAG, "sendFile createFailedResult(), status=${status.statusMessage}")
            return SendFileInfoParcelable(status)
        }
    }

    private object CancelFileFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.i(TAG, "sendFile createFailedResult(), status=${status.statusMessage}")
            return status
        }
    }

    /**
     * Errors from receiveFile's lambda are not routed here; its own Status(202) results are
     * returned as normal results.
     */
    private object ReceiveFileFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.e(TAG, "receiveFile createFailedResult(), status=${status.statusMessage}")
            return status
        }
    }

    private object RejectFileFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.i(TAG, "rejectFile createFailedResult(), status=${status.statusMessage}")
            return status
        }
    }

    private object AddFileTransferFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.e(
                TAG, "addFileTransferListener " +
                        "createFailedResult(), status=${status.statusMessage}"
            )
            return status
        }
    }

    private object RemoveFileTransferListenerFallback : (Int, Status) -> Status {
        override fun invoke(requestId: Int, status: Status): Status {
            WearLogger.e(
                TAG, "removeFileTransferListener " +
                        "createFailedResult(), status=${status.statusMessage}"
            )
            return status
        }
    }

    private fun grantUriPermission(context: Context, uri: Uri, modeFlags: Int) {
        // The proxy is asked which package performs transfers for the caller's package; that
        // package receives the grant.
        val fileTransferAppPackage = proxy.getFileTransferPackageName(context.packageName).fileTransferPackageName
        WearLogger.i(
            TAG, "grantUriPermission " +
                    "fileTransferPackageName=$fileTransferAppPackage"
        )
        // The grant is issued through proxy.context, the same context whose FileProvider authority
        // built the URI.
        proxy.context.grantUriPermission(fileTransferAppPackage, uri, modeFlags)
    }

    companion object {
        private const val TAG = "P2pClientImpl"
    }
}
