/*
 * Bridges the app to a separately installed Android service over Binder for BLE device work: it
 * queries a device's connection state, waits for the device to connect, sends master commands with
 * retries, and subscribes to heart-rate samples and connection-state changes. Each public call
 * first goes through bindService, which checks a candidate package's signing hash, binds it
 * (waking it through an activity if the first bind fails) and caches the proxy. It then goes
 * through registerCallback, which registers the one shared callback stub per grant. The remote
 * side answers asynchronously: the caller parks a SyncResult in pendingQueries (by device) or
 * pendingCommands (by request id) and blocks on its latch until the stub's callbacks fill and
 * release it. Broadcast callbacks fan out to copy-on-write listener lists filtered by device, and
 * release undoes the binding, the registration, the listeners and any waiter.
 */
package app.subscription

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.auth.net.BizAuthCallbackPayload
import app.devicekey.BizDeviceKey
import cybenex.CybeNexPayload
import cybenex.CybeNexProto
import ble.events.DeviceConnectionStateChange
import api.AppSignatureHelper
import logging.SdkLogger
import sdkruntime.InternalSdkConfig
import com.rennodor.partner.ble.ICRSPartnerBleCallback
import com.rennodor.partner.ble.ICRSPartnerBleService
import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Caller threads and the Binder threads that deliver callbacks both write the state below, which
 * is why it uses concurrent maps, copy-on-write lists and volatile fields.
 */
class BleBridgeRemoteDataSource(
    private val config: InternalSdkConfig,
) {
    /**
     * Waiters for a connection-state reply are keyed by device, because the remote reply carries
     * only deviceName and deviceModel and no request id. An entry leaves the map through whichever
     * comes first: the reply, the caller's finally block, or release.
     */
    private val pendingQueries = ConcurrentHashMap<BizDeviceKey, SyncResult<DeviceConnectionState>>()
    /**
     * Waiters for a command ack or bridge error are keyed by the random requestId sent with each
     * command. Callbacks look the entry up by that id, so a reply for an id that is no longer
     * present is dropped.
     */
    private val pendingCommands = ConcurrentHashMap<String, SyncResult<CybeNexProto.SlaveAck>>()
    /**
     * Copy-on-write lists let Binder-thread dispatch iterate while callers subscribe or
     * unsubscribe at the same time. Dispatch filters by deviceKey, so one list holds listeners for
     * every device.
     */
    private val slaveNotifyListeners = CopyOnWriteArrayList<BleBridgeRemoteDataSource.SlaveNotifyListener>()
    private val hrSampleListeners = CopyOnWriteArrayList<BleBridgeRemoteDataSource.HrSampleListener>()
    private val connectionStateListeners = CopyOnWriteArrayList<BleBridgeRemoteDataSource.ConnectionStateListener>()
    /**
     * The connection is kept so that release and the disconnect callbacks can unbind it.
     * cachedService is the proxy that bindService reuses. registeredGrantId is the grant whose
     * callback registration is current; it is cleared whenever the binding is lost, so the next
     * call registers again.
     */
    @Volatile private var serviceConnection: ServiceConnection? = null
    @Volatile private var cachedService: ICRSPartnerBleService? = null
    @Volatile private var registeredGrantId: String? = null
    /**
     * Guards joint updates of the three volatile fields from the connection callbacks and from
     * release; bindService itself synchronizes on the instance, not on this object.
     */
    private val lock = Any()

    /**
     * Fails fast with INVALID_ARGUMENT on a blank name or model, before any binding. The returned
     * Subscription removes exactly this listener. Listeners are data classes, so two subscriptions
     * with the same key and the same callback instance compare equal, and each unsubscribe removes
     * one of them.
     */
    fun subscribeHrSample(deviceKey: BizDeviceKey, authPayload: BizAuthCallbackPayload, callback: (CybeNexPayload.HrSample) -> Unit): Subscription {
        validateDeviceKey(deviceKey)
        // 统一走 Binder 回调链路：先绑定服务，再确保当前会话的 callback 已注册
        // 成功后，远端后续 onHrSample 会按 deviceKey 精确投递到本地监听器
        val service = bindService()
        registerCallback(service, authPayload)
        val listener = HrSampleListener(deviceKey, callback)
        // listener 既记录订阅目标，也携带外部回调
        hrSampleListeners += listener
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "subscribeHrSample,deviceKey:$deviceKey,listenerCount:${hrSampleListeners.size}")
        // 外部拿到的是一个主动退订句柄
        return Subscription { unsubscribeHrSample(listener,deviceKey) }
    }

    // 查询当前连接状态的接口实现
    // 业务流程：
    // 1. 绑定远端服务并确保当前会话已注册 Binder 回调
    // 2. 以 deviceKey 为键挂起一个同步等待对象
    // 3. 触发远端查询后，由 onQueryConnectionState 回调完成同步
    // 4. 拿到连接状态后清理挂起请求并返回结果
    fun queryConnectionState(authPayload: BizAuthCallbackPayload, deviceKey: BizDeviceKey): DeviceConnectionState {
        // 先建立远端服务句柄，后续查询和注册都统一走同一个 service 实例
        val service = bindService()
        // 连接状态查询属于 Binder 回调链路的一部分，因此开始前必须确保当前会话已注册
        registerCallback(service, authPayload)
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "queryConnectionState,start,deviceKey:$deviceKey,grantId:${authPayload.grantId}")
        // 以 deviceKey 为键等待同步回调; concurrent queries of one device share the pending entry,
        // so the reply, which names only the device, wakes them all.
        val sync = pendingQueries.computeIfAbsent(deviceKey) { SyncResult<DeviceConnectionState>() }
        // 发出远端查询请求后，等待后续 Binder 回调填充结果
        val code = invokeBinder {
            service.queryConnectionState(config.clientId, authPayload.grantId, deviceKey.deviceName, deviceKey.deviceModel)
        }
        // 远端查询入口的返回码只代表“是否收单成功”，不表示查询完成
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "queryConnectionState,remote returned,deviceKey:$deviceKey,resultCode:$code")
        // A code that SdkErrorCode does not know maps to INTERNAL_ERROR, and the raw number is
        // kept only in the message.
        if (code != SdkErrorCode.SDK_ERROR_CODE_OK.value) {
            pendingQueries.remove(deviceKey, sync)
            throw PartnerBleSdkException(SdkErrorCode.forNumber(code) ?: SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR, "queryConnectionState failed:$code")
        }
        // A reply for this device within 2 s releases the latch. No reply becomes
        // BridgeTimeoutException, which is converted below to STREAM_INTERRUPTED, a code
        // sendCommandWithRetry retries. For example, a device that never answers costs this caller
        // 2 s and leaves no pending entry behind.
        return try {
            // 等待 onQueryConnectionState 完成当前查询
            if (!sync.latch.await(2_000, TimeUnit.MILLISECONDS)) throw BridgeTimeoutException()
            // On this path exception is set only by release, so a released bridge reaches the
            // waiter as STREAM_INTERRUPTED.
            sync.exception?.let { throw it }
            // value 为查询结果回填值
            (sync.value as DeviceConnectionState).also { SdkLogger.logInfo("BleBridgeRemoteDataSource", "queryConnectionState,success,deviceKey:$deviceKey,state:$it") }
        } catch (error: InterruptedException) {
            // The interrupt flag is restored before the interruption becomes an SDK error, so code
            // further up the stack can still see it.
            Thread.currentThread().interrupt()
            SdkLogger.logErrorWithCause("BleBridgeRemoteDataSource", "queryConnectionState,interrupted,deviceKey:$deviceKey", error)
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED, "queryConnectionState interrupted", cause = error)
        } catch (error: BridgeTimeoutException) {
            SdkLogger.logErrorWithCause("BleBridgeRemoteDataSource", "queryConnectionState,timeout,deviceKey:$deviceKey", error)
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED, "queryConnectionState timeout", cause = error)
        } finally {
            // 无论成功、失败、还是超时，都要清理 pending 查询，避免 deviceKey 级别的同步对象泄漏
            // Only this query's entry is removed, never a newer one for the same device.
            pendingQueries.remove(deviceKey, sync)
        }
    }

    /**
     * Polls queryConnectionState every 500 ms until the state is CONNECTED, and fails at once on
     * REBIND_REQUIRED. The deadline is checked only after each sleep. With instant replies,
     * queries run at about 0, 500, …, 3500 ms (eight in all) before the check at 4000 ms throws.
     * Each query may itself wait up to 2 s, which stretches this. Query errors, including a query
     * timeout, propagate unchanged.
     */
    fun waitUntilConnected(authPayload: BizAuthCallbackPayload, deviceKey: BizDeviceKey) {
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "waitUntilConnected,start,deviceKey:$deviceKey,grantId:${authPayload.grantId}")
        val deadline = System.currentTimeMillis() + 4_000
        while (true) {
            val state = queryConnectionState(authPayload,deviceKey)
            if (state == DeviceConnectionState.CONNECTED) {
                SdkLogger.logInfo("BleBridgeRemoteDataSource", "waitUntilConnected,connected,deviceKey:$deviceKey")
                return
            }
            if (state == DeviceConnectionState.REBIND_REQUIRED) {
                SdkLogger.logError("BleBridgeRemoteDataSource", "waitUntilConnected,rebind required,deviceKey:$deviceKey")
                throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED, "device requires rebind")
            }
            SdkLogger.logInfo("BleBridgeRemoteDataSource", "waitUntilConnected,poll,deviceKey:$deviceKey,state:$state")
            // Thread.sleep can throw InterruptedException. It is not a PartnerBleSdkException, so
            // sendCommandWithRetry rethrows it at once.
            Thread.sleep(500)
            if (System.currentTimeMillis() >= deadline) {
                SdkLogger.logError("BleBridgeRemoteDataSource", "waitUntilConnected,timeout,deviceKey:$deviceKey")
                // The overall timeout is reported with the REBIND_REQUIRED code, which
                // sendCommandWithRetry does not retry.
                throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED, "device is not connected")
            }
        }
    }

    /**
     * Uses the same binding and registration path as subscribeHrSample. The listener receives
     * every onConnectionStateChanged for its device, on the Binder thread that delivered it.
     */
    fun subscribeConnectionState(deviceKey: BizDeviceKey,authPayload: BizAuthCallbackPayload,callback: (DeviceConnectionStateChange) -> Unit): Subscription {
        validateDeviceKey(deviceKey)
        registerCallback(bindService(), authPayload)
        val listener = ConnectionStateListener(deviceKey, callback)
        connectionStateListeners += listener
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "subscribeConnectionState,deviceKey:$deviceKey,listenerCount:${connectionStateListeners.size}")
        return Subscription { unsubscribeConnectionState(listener,deviceKey) }
    }

    /**
     * 发送 Master 下行命令的单次实现。
     *
     * 业务流程：
     *
     * 1. 绑定远端服务并确保当前会话已注册 Binder 回调（复用 [registerCallback] 会话级幂等）
     * 2. 生成 requestId 作为 pending 键，建立同步等待对象
     * 3. 序列化 [CybeNexProto.MasterSend] → 远端 [ICRSPartnerBleService.sendMasterCommand]
     * 4. 等待 [ICRSPartnerBleCallback.onSlaveAck] 回带同 requestId 的 Slave ack，或 [ICRSPartnerBleCallback.onBridgeError] 回带远端错误；超时 5 s 拒绝
     * 5. finally 分支统一清理 pending 键
     *
     * 参数校验与重试由 [sendCommandWithRetry] 完成。
     */
    fun sendCommand(deviceKey: BizDeviceKey, command: CybeNexProto.MasterSend, authPayload: BizAuthCallbackPayload): CybeNexProto.SlaveAck {
        val service = bindService()
        registerCallback(service, authPayload)
        // requestId 是 pending 删除的唯一键，远端回调会原样带回
        // 使用 UUID v4 保证同进程内不会与并发请求冲突
        val requestId = UUID.randomUUID().toString()
        // pending ack 同步器：latch 1 次后调用方唤醒；exception 为端侧真实异常时作为调用方异常抛出；
        // value 为收到的 SlaveAck 时正常完成。
        val sync = SyncResult<CybeNexProto.SlaveAck>()
        // The entry is stored before the Binder call, so an ack that arrives before
        // sendMasterCommand returns still finds its waiter.
        pendingCommands[requestId] = sync
        // The command is serialized once, so the logged size matches the bytes sent.
        val commandBytes = command.toByteArray()
        SdkLogger.logInfo(
            "BleBridgeRemoteDataSource",
            "sendCommand,start,requestId:$requestId,deviceKey:$deviceKey,byteSize:${commandBytes.size},pendingCount:${pendingCommands.size}",
        )
        val code = invokeBinder {
            service.sendMasterCommand(
                config.clientId,
                authPayload.grantId,
                deviceKey.deviceName,
                deviceKey.deviceModel,
                requestId,
                commandBytes,
            )
        }
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "sendCommand,remote returned,requestId:$requestId,resultCode:$code")
        if (code != SdkErrorCode.SDK_ERROR_CODE_OK.value) {
            // A rejected send never reaches the remote side, so no callback will come and the
            // entry is dropped right away.
            pendingCommands.remove(requestId)
            throw PartnerBleSdkException(
                SdkErrorCode.forNumber(code) ?: SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                "sendMasterCommand failed:$code",
            )
        }
        return try {
            if (!sync.latch.await(5_000, TimeUnit.MILLISECONDS)) {
                throw BridgeTimeoutException()
            }
            // exception is set by onBridgeError, by onSlaveAck when the payload cannot be parsed,
            // or by release. It is rethrown as is, so remote error codes reach
            // sendCommandWithRetry unchanged.
            sync.exception?.let { throw it }
            (sync.value as CybeNexProto.SlaveAck).also {
                SdkLogger.logInfo("BleBridgeRemoteDataSource", "sendCommand,ack received,requestId:$requestId,ackCount:${it.ackList.size}")
            }
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            SdkLogger.logErrorWithCause("BleBridgeRemoteDataSource", "sendCommand,interrupted,requestId:$requestId,deviceKey:$deviceKey", error)
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED, "sendMasterCommand interrupted", cause = error)
        } catch (error: BridgeTimeoutException) {
            SdkLogger.logErrorWithCause("BleBridgeRemoteDataSource", "sendCommand,ack timeout,requestId:$requestId,deviceKey:$deviceKey", error)
            // A missing ack becomes ACK_TIMEOUT, one of the codes sendCommandWithRetry retries.
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_ACK_TIMEOUT, "sendMasterCommand ack timeout", cause = error)
        } finally {
            // This removal covers timeout and interruption. After a callback the entry is already
            // gone and this does nothing, and any late ack for this id is then ignored.
            pendingCommands.remove(requestId)
        }
    }

    // 先校验参数，再最多尝试 3 次；只有 ack 超时、命令超时、流中断会重试
    fun sendCommandWithRetry(deviceKey: BizDeviceKey, command: CybeNexProto.MasterSend, authPayload: BizAuthCallbackPayload): CybeNexProto.SlaveAck {
        validateDeviceKey(deviceKey)
        // An empty command is refused with INVALID_ARGUMENT before any binding or polling.
        if (command.sendCount == 0) {
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_INVALID_ARGUMENT, "MasterSend.send_list is empty")
        }
        var attempt = 0
        var lastError: Throwable? = null
        while (attempt < 3) {
            try {
                if (attempt > 0) {
                    SdkLogger.logInfo("BleBridgeRemoteDataSource", "sendCommand,retry,deviceKey:$deviceKey,attempt:${attempt + 1}")
                }
                // Each attempt checks the connection first, so a retry after a dropped link waits
                // up to about 4 s for the device before resending. In the worst case one attempt
                // spends about 4 s polling plus 5 s waiting for the ack.
                waitUntilConnected(authPayload,deviceKey)
                return sendCommand(deviceKey, command, authPayload)
            } catch (error: Throwable) {
                lastError = error
                // Anything that is not a PartnerBleSdkException, such as an interrupt from the
                // polling sleep, is rethrown without a retry.
                val sdkError = error as? PartnerBleSdkException ?: throw error
                when (sdkError.code) {
                    SdkErrorCode.SDK_ERROR_CODE_ACK_TIMEOUT,
                    SdkErrorCode.SDK_ERROR_CODE_COMMAND_TIMEOUT,
                    SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED,
                    -> {
                        // Example: ACK_TIMEOUT, then STREAM_INTERRUPTED, then an ack, returns the
                        // ack on the third attempt. Three retryable failures in a row end the loop
                        // with attempt equal to 3.
                        attempt += 1
                        SdkLogger.logErrorWithCause("BleBridgeRemoteDataSource", "sendCommand,attempt failed,deviceKey:$deviceKey,attempt:$attempt", error)
                    }

                    else -> throw error
                }
            }
        }
        // By this point lastError holds the third failure, so the caller sees the last attempt's
        // exception.
        throw lastError ?: PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_COMMAND_TIMEOUT, "sendMasterCommand failed")
    }

    // Synchronized so that concurrent first calls bind once and later callers reuse that service.
    @Synchronized
    private fun bindService(): ICRSPartnerBleService {
        // 优先复用已连接的 service
        cachedService?.let {
            SdkLogger.logInfo("BleBridgeRemoteDataSource", "bindService,reuse cached service")
            return it
        }
        // Tries each candidate package in list order and returns the first proxy that binds. A
        // failed signature check, resolution or bind is logged, and the next candidate is tried.
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "bindService,start,candidateCount:${candidatePackages.size}")
        return candidatePackages.firstNotNullOfOrNull { packageName ->
            runCatching { bindPackage(packageName) }
                .onFailure { error ->
                    SdkLogger.logErrorWithCause(
                        "BleBridgeRemoteDataSource",
                        "bind failed,package:$packageName,error:${error.message.orEmpty()}",
                        error,
                    )
                }
                .getOrNull()
        } ?: run {
            // Errors for each package were only logged, so this error carries no cause.
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED,
                "RENNODOR ble bridge service unavailable",
            )
        }
    }

    /**
     * The signature check runs before resolution and binding, so a package with a hash outside the
     * allowed set is never bound or woken. Only a failure of the first bind leads to the wake
     * path; resolution and signature errors go straight back to bindService. The bind after waking
     * gets a fixed 500 ms head start, and its failure is not caught here.
     */
    private fun bindPackage(packageName: String): ICRSPartnerBleService {
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "bindService,start,package:$packageName")
        verifyAppSignature(packageName)
        val bindIntent = resolveBleServiceIntent(packageName)
        return runCatching { bindResolvedService(packageName,bindIntent) }
            .getOrElse { error ->
                SdkLogger.logErrorWithCause(
                    "BleBridgeRemoteDataSource",
                    "bind failed,try wake package:$packageName,error:${error.message.orEmpty()}",
                    error,
                )
                // 通过 Activity 前台路径尝试唤醒 Service 后再绑定一次
                wakePackage(packageName)
                Thread.sleep(500)
                bindResolvedService(packageName, bindIntent)
            }
    }

    /**
     * Blocks up to 5 s for onServiceConnected. Android delivers ServiceConnection callbacks on the
     * main thread, so this is expected to run off it. On success the connection stays bound and is
     * stored for release, and its disconnect callbacks reset the shared state.
     */
    private fun bindResolvedService(packageName: String, bindIntent: Intent): ICRSPartnerBleService {
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "bindResolvedService,start,package:$packageName,component:${bindIntent.component}")
        // 这里返回的 ICRSPartnerBleService 代表后续 Binder 调用句柄
        // connected 用一个同步对象等待 onServiceConnected
        val connected = SyncResult<ICRSPartnerBleService>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // service 代表远端服务的 Binder 代理，后续查询/订阅/发令默认都通过它完成
                val service = ICRSPartnerBleService.Stub.asInterface(binder)
                // The proxy and its connection are published together under lock, so release reads
                // a matching pair.
                synchronized(lock) {
                    cachedService = service
                    serviceConnection = this
                }
                SdkLogger.logInfo("BleBridgeRemoteDataSource", "service connected,package:$packageName,name:$name")
                // The value is set before countDown, so the waiter that reads it after await sees
                // it.
                connected.value = service
                // bindService 是异步的，连接建立后必须唤醒等待方
                connected.latch.countDown()
            }

            // The grant registration belonged to the lost binding, so it is cleared along with the
            // proxy to force registration again. The connection is unbound, since the next call
            // binds a new one.
            override fun onServiceDisconnected(name: ComponentName?) {
                synchronized(lock) {
                    cachedService = null
                    serviceConnection = null
                    registeredGrantId = null
                }
                runCatching { config.appContext.unbindService(this) }
                SdkLogger.logError("BleBridgeRemoteDataSource", "service disconnected,package:$packageName,name:$name")
            }

            // Performs the same reset as a disconnect. A dead binding does not come back by
            // itself, so unbinding frees it and the next call binds afresh.
            override fun onBindingDied(name: ComponentName?) {
                synchronized(lock) {
                    cachedService = null
                    serviceConnection = null
                    registeredGrantId = null
                }
                runCatching { config.appContext.unbindService(this) }
                SdkLogger.logError("BleBridgeRemoteDataSource", "binding died,package:$packageName,name:$name")
            }
        }
        // BIND_AUTO_CREATE starts the remote service if it is not running. A false return means
        // the system refused the bind, and no callback will follow.
        val bound = config.appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "bindResolvedService,bindService returned,package:$packageName,bound:$bound")
        if (!bound) {
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED,
                "bind ble bridge service failed:$packageName",
            )
        }
        return try {
            // 这里等待 bindService 的异步完成事件，而不是立即假定连接成功
            if (!connected.latch.await(5_000, TimeUnit.MILLISECONDS)) {
                throw BridgeTimeoutException()
            }
            connected.exception?.let { throw it }
            connected.value!!
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            // Unbinding releases the pending bind, so it does not outlive the failed call.
            runCatching { config.appContext.unbindService(connection) }
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED, "bind ble bridge service interrupted:$packageName", cause = error)
        } catch (error: BridgeTimeoutException) {
            runCatching { config.appContext.unbindService(connection) }
            // A timeout on the first bind is caught in bindPackage and leads to the wake-and-retry
            // path.
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED, "bind ble bridge service timeout:$packageName", cause = error)
        }
    }

    /**
     * Resolves the bind action within one package to an explicit component, because Android
     * refuses to bind implicit service intents. FLAG_INCLUDE_STOPPED_PACKAGES lets the lookup
     * match a package that is in the stopped state. No match throws REBIND_REQUIRED.
     */
    private fun resolveBleServiceIntent(packageName: String): Intent {
        val serviceIntent = Intent(BLE_SERVICE_ACTION)
            .setPackage(packageName)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        // 这里不是绑定系统级固定服务，而是先按固定 action/package 解析出目标 Intent，再交给 bindService
        val serviceInfo = config.appContext.packageManager.resolveService(serviceIntent, 0)?.serviceInfo
            ?: throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED,
                "RENNODOR ble bridge service not found:$packageName",
            )
        val component = ComponentName(serviceInfo.packageName, serviceInfo.name)
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "resolveBleServiceIntent,success,package:$packageName,component:$component")
        // The copy keeps the action, package and flags and adds the resolved component.
        return Intent(serviceIntent).setComponent(component)
    }

    /**
     * Any failure to read the signing hash, such as a missing package, is reported as
     * REBIND_REQUIRED. A readable hash outside allowedSignatures gives SERVER_INVALID_SIGNATURE.
     * bindService catches both and moves on to the next candidate.
     */
    private fun verifyAppSignature(packageName: String) {
        val signature = runCatching {
            AppSignatureHelper.getSigningHash(config.appContext, packageName)
        }.getOrElse { error ->
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED,
                "RENNODOR app is not installed:$packageName",
                cause = error,
            )
        }
        if (signature !in allowedSignatures) {
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
                "RENNODOR app signature is invalid:$packageName",
            )
        }
    }

    /**
     * 通过 Activity 前台路径尝试唤醒远端 Ble Service。
     * 使用 Intent.FLAG_ACTIVITY_NEW_TASK 从非 Activity 上下文启动；
     * 找不到唤醒 Activity 时退回到目标应用的启动 Intent。
     */
    private fun wakePackage(packageName: String) {
        val intent = Intent(BLE_WAKE_SERVICE_ACTION)
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        // A null result means the package exposes no activity for the wake action, which selects
        // the launch-intent fallback.
        val activity = config.appContext.packageManager.resolveActivity(intent, 0)?.activityInfo
        val wakeIntent = if (activity != null) {
            Intent(intent).setComponent(ComponentName(activity.packageName, activity.name))
        } else {
            config.appContext.packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ?.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                ?: throw PartnerBleSdkException(
                    SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED,
                    "RENNODOR app wake entry not found:$packageName",
                )
        }
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "wakeRennodorBleBridge,start,package:$packageName,component:${wakeIntent.component}")
        // startActivity returns once the request is handed to the system, not when the remote
        // service is up, which is why bindPackage waits a fixed time afterwards.
        config.appContext.startActivity(wakeIntent)
    }

    /**
     * Registration is idempotent per grant. The same grantId skips the Binder call, while a
     * different one registers the single callback stub again under the new grant and replaces
     * registeredGrantId. The id is recorded only after an OK code, so a failed registration is
     * tried again by the next call.
     */
    private fun registerCallback(service: ICRSPartnerBleService, authPayload: BizAuthCallbackPayload) {
        if (registeredGrantId == authPayload.grantId) {
            SdkLogger.logInfo("BleBridgeRemoteDataSource", "registerCallback,skip already registered,grantId:${authPayload.grantId}")
            return
        }
        val code = invokeBinder {
            service.registerCallback(
                config.clientId,
                authPayload.grantId,
                callback,
            )
        }
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "registerCallback,grantId:${authPayload.grantId},resultCode:$code")
        if (code != SdkErrorCode.SDK_ERROR_CODE_OK.value) {
            throw PartnerBleSdkException(
                SdkErrorCode.forNumber(code) ?: SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                "registerCallback failed:$code",
            )
        }
        registeredGrantId = authPayload.grantId
    }

    /**
     * 注册 grant 级回调的稳定入口。
     *
     * 这个回调不是按单次请求创建，而是按 clientId + grantId 注册一份，
     * 后续远端对这份 grant 的连接状态、心率数据、从设备通知和命令应答都会通过这里回传。
     */
    private val callback = object : ICRSPartnerBleCallback.Stub() {
        // The REBIND_REQUIRED error code wins over the state value. Otherwise codes 1, 2, 3 and 5
        // map directly, and anything else, including 0 and 4, becomes DISCONNECTED. Example: state
        // 1 with that error code yields REBIND_REQUIRED, and state 4 with any other error code
        // yields DISCONNECTED.
        override fun onQueryConnectionState(
            deviceName: String?,
            deviceModel: String?,
            state: Int,
            errorCode: Int,
        ) {
            // 这里的 deviceKey 用来把远端回调重新映射到本 SDK 的逻辑设备键
            val key = BizDeviceKey(deviceName.orEmpty(), deviceModel.orEmpty())
            val value = when {
                errorCode == SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED.value -> DeviceConnectionState.REBIND_REQUIRED
                state == 1 -> DeviceConnectionState.CONNECTED
                state == 2 -> DeviceConnectionState.CONNECTING
                state == 3 -> DeviceConnectionState.RECONNECTING
                state == 5 -> DeviceConnectionState.REBIND_REQUIRED
                else -> DeviceConnectionState.DISCONNECTED
            }
            SdkLogger.logInfo(
                "BleBridgeRemoteDataSource",
                "onQueryConnectionState,deviceKey:$key,state:$state,connectionState:$value,errorCode:$errorCode",
            )
            // 查询结果回填同 deviceKey 的 pending 查询，并唤醒等待方
            pendingQueries.remove(key)?.apply {
                // remove hands the entry to exactly one reply. A duplicate reply for the same
                // device, or a reply with no pending query, is only logged.
                this.value = value
                latch.countDown()
            }
        }

        /**
         * 连接状态变化广播回调。
         *
         * 与 [onQueryConnectionState] 角色不同：
         * - [onQueryConnectionState]：response，本进程 pending 查询被动回填
         * - [onConnectionStateChanged]：broadcast，同 deviceKey 的所有 listener 都收
         *
         * `state` 为远端 Int 连接态（同 [onQueryConnectionState] 的 state 码表），映射到 [DeviceConnectionState]：
         *
         * - `errorCode == SDK_ERROR_CODE_REBIND_REQUIRED` → `REBIND_REQUIRED`
         * - `state == 1(CONNECTED)` → `CONNECTED`
         * - `state == 2(CONNECTING)` → `CONNECTING`
         * - `state == 3(RECONNECTING)` → `RECONNECTING`
         * - `state == 5(REBIND_REQUIRED)` → `REBIND_REQUIRED`
         * - 其他 → `DISCONNECTED`
         */
        override fun onConnectionStateChanged(
            deviceName: String?,
            deviceModel: String?,
            state: Int,
            errorCode: Int,
        ) {
            val key = BizDeviceKey(deviceName.orEmpty(), deviceModel.orEmpty())
            val mapped = when {
                errorCode == SdkErrorCode.SDK_ERROR_CODE_REBIND_REQUIRED.value -> DeviceConnectionState.REBIND_REQUIRED
                state == 1 -> DeviceConnectionState.CONNECTED
                state == 2 -> DeviceConnectionState.CONNECTING
                state == 3 -> DeviceConnectionState.RECONNECTING
                state == 5 -> DeviceConnectionState.REBIND_REQUIRED
                else -> DeviceConnectionState.DISCONNECTED
            }
            SdkLogger.logInfo(
                "BleBridgeRemoteDataSource",
                "onConnectionStateChanged,deviceKey:$key,state:$state,connectionState:$mapped,errorCode:$errorCode",
            )
            // 广播语义：同 deviceKey 的所有 listener 都收
            // 先过滤出快照，再顺序投递
            connectionStateListeners
                .filter { it.deviceKey == key }
                .forEach { it.callback(DeviceConnectionStateChange(key, mapped)) }
        }

        /**
         * 心率订阅回调。
         *
         * 当前假设远端回调的 bytes 就是 HrSample protobuf。
         *
         * 这里解析后只做两件事：
         *
         * 1. 打印当前心率样本
         * 2. 按 deviceKey 分发给本地监听器
         */
        override fun onHrSample(deviceName: String?, deviceModel: String?, hrSampleBytes: ByteArray?) {
            // HrSample 的设备维度字段来自回调参数本身，而不是本地环境变量或全局上下文
            val key = BizDeviceKey(deviceName.orEmpty(), deviceModel.orEmpty())
            // A null payload is parsed as empty input. A parse failure is logged, and no listener
            // is called.
            runCatching { CybeNexPayload.HrSample.parseFrom(hrSampleBytes ?: ByteArray(0)) }
                .onSuccess { sample ->
                    SdkLogger.logInfo(
                        "BleBridgeRemoteDataSource",
                        // 这里打印核心字段方便联调观察
                        "onHrSample,deviceKey:$key,heartRate:${sample.heartRate},sportStartUtc:${sample.sportStartUtc},timestampS:${sample.timestampS}",
                    )
                    // Listener callbacks run on the Binder thread. An exception thrown by one of
                    // them leaves the listeners after it without this sample.
                    hrSampleListeners
                        .filter { it.deviceKey == key }
                        .forEach { it.callback(sample) }
                }
                .onFailure { error ->
                    SdkLogger.logErrorWithCause(
                        "BleBridgeRemoteDataSource",
                        "onHrSample invalid,deviceKey:$key",
                        error,
                    )
                }
        }

        /**
         * 从设备通知回调。
         *
         * 按 deviceKey 分发给显式订阅该通知的 listener。
         */
        override fun onSlaveNotify(deviceName: String?, deviceModel: String?, slaveNotifyBytes: ByteArray?) {
            // 先尝试解析成 SlaveNotify；解析失败才当作无效通知帧处理
            val key = BizDeviceKey(deviceName.orEmpty(), deviceModel.orEmpty())
            // Uses the same null handling and parse-then-filter dispatch as onHrSample.
            runCatching { CybeNexProto.SlaveNotify.parseFrom(slaveNotifyBytes ?: ByteArray(0)) }
                .onSuccess { notify ->
                    SdkLogger.logInfo(
                        "BleBridgeRemoteDataSource",
                        "onSlaveNotify,deviceKey:$key,notifyCount:${notify.notifyCount}",
                    )
                    slaveNotifyListeners
                        .filter { it.deviceKey == key }
                        .forEach { it.callback(notify) }
                }
                .onFailure { error ->
                    SdkLogger.logErrorWithCause(
                        "BleBridgeRemoteDataSource",
                        "onSlaveNotify invalid,deviceKey:$key",
                        error,
                    )
                }
        }

        /**
         * sendMasterCommand 的远端错误回推回调。
         *
         * 按 requestId 找到调用方 pending 的请求，把错误码和消息封装成 [PartnerBleSdkException]
         * 填到 exception 字段，再唤醒调用方。
         */
        override fun onBridgeError(requestId: String?, errorCode: Int, message: String?) {
            val key = requestId.orEmpty()
            SdkLogger.logError("BleBridgeRemoteDataSource", "onBridgeError,requestId:$key,errorCode:$errorCode,message:${message.orEmpty()}")
            // Only a request that is still pending is completed; an error for an id that already
            // timed out, was acked or was released is just logged. Example: an unknown errorCode
            // with a blank message gives INTERNAL_ERROR and the reason "ble bridge error:"
            // followed by the number.
            pendingCommands.remove(key)?.apply {
                val code = SdkErrorCode.forNumber(errorCode) ?: SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR
                val reason = message.orEmpty().ifBlank { "ble bridge error:$errorCode" }
                exception = PartnerBleSdkException(code, reason)
                latch.countDown()
            }
        }

        /**
         * sendMasterCommand 的异步结果回推回调。
         *
         * 入参 [slaveAckBytes] 为 [CybeNexProto.SlaveAck] 序列化字节。
         * 同进程并发下使用 [requestId] 精准匹配 pending 键：任意一次请求都能在收到对应 ack
         * 后立即唤醒等待线程，而不必等到 5 s 超时。
         *
         * 远端错误走 [onBridgeError]；本回调只处理 ack，字节无法解析时以 INVALID_PAYLOAD 结束请求。
         */
        override fun onSlaveAck(requestId: String?, deviceName: String?, deviceModel: String?, slaveAckBytes: ByteArray?) {
            val key = requestId.orEmpty()
            // The entry is claimed before parsing, so a second ack or an error for the same id
            // finds nothing. An unknown id returns without parsing or logging.
            val pending = pendingCommands.remove(key) ?: return
            runCatching { CybeNexProto.SlaveAck.parseFrom(slaveAckBytes ?: ByteArray(0)) }
                .onSuccess { ack ->
                    SdkLogger.logInfo(
                        "BleBridgeRemoteDataSource",
                        "onSlaveAck,requestId:$key,deviceName:${deviceName.orEmpty()},deviceModel:${deviceModel.orEmpty()},ackCount:${ack.ackCount}",
                    )
                    pending.value = ack
                    pending.latch.countDown()
                }
                .onFailure { error ->
                    pending.exception = PartnerBleSdkException(
                        SdkErrorCode.SDK_ERROR_CODE_INVALID_PAYLOAD,
                        "slaveAckBytes is invalid",
                        cause = error,
                    )
                    pending.latch.countDown()
                }
        }
    }

    /**
     * Binder 调用统一收口。
     *
     * 远端服务侧如果发生 RemoteException，这里统一翻译成本地 SDK 的断链/中断异常，
     * 避免把底层 Binder 异常直接暴露给业务调用方。
     */
    private fun invokeBinder(block: () -> Int): Int = try {
        block()
    } catch (error: RemoteException) {
        // Only RemoteException is translated, to STREAM_INTERRUPTED, which makes a dropped Binder
        // a retryable failure for sendCommandWithRetry. Other exceptions pass through unchanged.
        throw PartnerBleSdkException(
            SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED,
            "ble bridge binder interrupted",
            cause = error,
        )
    }

    /**
     * Unbinds the bridge service and drops the callback registration, every listener and every
     * pending query or command; waiters still blocked on one end with STREAM_INTERRUPTED.
     */
    fun release() {
        // The fields are reset under lock. The unbind happens outside it, inside runCatching,
        // because the system throws for a connection that is no longer registered.
        val connection = synchronized(lock) {
            serviceConnection.also {
                serviceConnection = null
                cachedService = null
                registeredGrantId = null
            }
        }
        connection?.let { runCatching { config.appContext.unbindService(it) } }
        slaveNotifyListeners.clear()
        hrSampleListeners.clear()
        connectionStateListeners.clear()
        val released = PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_STREAM_INTERRUPTED, "ble bridge released")
        // One shared exception completes every waiter. Their own finally blocks then find nothing
        // to remove, because the maps are cleared here, and later callbacks are dropped. The
        // instance stays usable: the next public call binds and registers again.
        pendingQueries.values.forEach { it.exception = released; it.latch.countDown() }
        pendingQueries.clear()
        pendingCommands.values.forEach { it.exception = released; it.latch.countDown() }
        pendingCommands.clear()
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "release,unbound:${connection != null}")
    }

    /**
     * Removing a listener that is already gone, for example after release, only logs the count.
     */
    private fun unsubscribeHrSample(listener: BleBridgeRemoteDataSource.HrSampleListener, deviceKey: BizDeviceKey) {
        hrSampleListeners.remove(listener)
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "unsubscribeHrSample,deviceKey:$deviceKey,listenerCount:${hrSampleListeners.size}")
    }

    private fun unsubscribeConnectionState(listener: BleBridgeRemoteDataSource.ConnectionStateListener, deviceKey: BizDeviceKey) {
        connectionStateListeners.remove(listener)
        SdkLogger.logInfo("BleBridgeRemoteDataSource", "unsubscribeConnectionState,deviceKey:$deviceKey,listenerCount:${connectionStateListeners.size}")
    }

    private data class SlaveNotifyListener(
        val deviceKey: BizDeviceKey,
        val callback: (CybeNexProto.SlaveNotify) -> Unit,
    )

    private data class HrSampleListener(
        val deviceKey: BizDeviceKey,
        val callback: (CybeNexPayload.HrSample) -> Unit,
    )

    /**
     * 连接状态订阅的本地 listener 承载对象。
     *
     * 不同于 [onQueryConnectionState] 的 pending 单播，[onConnectionStateChanged] 是广播语义，
     * 由 [connectionStateListeners] 列表维护所有并存订阅。
     */
    private data class ConnectionStateListener(
        val deviceKey: BizDeviceKey,
        val callback: (DeviceConnectionStateChange) -> Unit,
    )

    /**
     * Thrown only inside this class, to route latch timeouts into the catch blocks that turn them
     * into SDK errors.
     */
    private class BridgeTimeoutException : Exception()

    companion object {
        /**
         * Public entry point for the same blank check that runs before subscribing or sending.
         */
        fun checkDeviceKey(deviceKey: BizDeviceKey) = validateDeviceKey(deviceKey)

        // deviceName 与 deviceModel 都不能为空白
        private fun validateDeviceKey(deviceKey: BizDeviceKey) {
            // A whitespace-only name or model counts as missing.
            if (deviceKey.deviceName.isBlank() || deviceKey.deviceModel.isBlank()) {
                throw PartnerBleSdkException(
                    SdkErrorCode.SDK_ERROR_CODE_INVALID_ARGUMENT,
                    "deviceName and deviceModel are required",
                )
            }
        }

        /**
         * Action used to resolve the bridge service within a candidate package; the wake action
         * below resolves an activity instead.
         */
        private const val BLE_SERVICE_ACTION = "com.rennodor.partner.ble.BIND_SERVICE"
        private const val BLE_WAKE_SERVICE_ACTION = "com.rennodor.partner.ble.WAKE_SERVICE"

        /**
         * bindService tries these in list order, and the first one that passes the signature check
         * and binds wins.
         */
        private val candidatePackages = listOf(
            "com.yf.smart.rennodor.dist",
        )

        /**
         * Signing hashes accepted by verifyAppSignature, matched by exact string membership.
         */
        private val allowedSignatures = setOf(
            "1fc689b2a1bb4e2c1cdfb2280d3eceda4a88b57b621ae42e37f518857f49e403",
        )
    }
}
