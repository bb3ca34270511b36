/*
 * Exposes the SDK's public entry points as one singleton that owns an SdkRuntime, built by
 * initialize and dropped by release; most entry points call requireRuntime first, so initialize
 * must come before them. Suspend functions hand their work to the runtime's dispatcher and turn
 * any failure into PartnerBleSdkException, and the callback variants wrap those same suspend
 * functions through runAsync, delivering on the main thread. Heart-rate broadcasting starts the
 * device, then runs a subscribe task and a keep-alive task that share a one-shot failure flag and
 * a subscription slot, and returns a stop action that cancels both. Connection-state callbacks
 * live in a map keyed by callback, whose entries are stored empty and filled by a worker task
 * under the map's monitor. The runtime, the set of locked sport start keys and the callback
 * registry are shared across calls, and release clears all three.
 */
package com.rennodor.partner.ble.sdk.api

import android.content.Context
import api.DeepLinkUtils
import api.TaskHandle
import api.ThreadDispatcher
import auth.AuthRepository
import app.auth.AuthLocalDataSource
import app.auth.AuthRemoteDataSource
import app.bridge.BleBridgeRepo
import model.ClientType
import com.rennodor.partner.ble.sdk.api.callback.OnDeviceConnectionStateChangeCallback
import com.rennodor.partner.ble.sdk.api.callback.OnHeartRateChangeCallback
import com.rennodor.partner.ble.sdk.api.callback.SdkResultCallback
import com.rennodor.partner.ble.sdk.api.model.AuthorizationRequest
import com.rennodor.partner.ble.sdk.api.model.AuthorizationResult
import com.rennodor.partner.ble.sdk.api.model.AuthorizedDevice
import com.rennodor.partner.ble.sdk.api.model.AuthorizedDeviceWithConnection
import com.rennodor.partner.ble.sdk.api.model.HeartBroadcastResult
import com.rennodor.partner.ble.sdk.api.model.HrSample
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import com.rennodor.partner.ble.sdk.api.model.SdkInitConfig
import heartrate.HeartRateStream
import logging.SdkLogger
import sdkruntime.InternalSdkConfig
import sdkruntime.SdkRuntime
import app.subscription.BleBridgeRemoteDataSource
import app.subscription.Subscription
import app.usecase.PartnerUseCase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Facade of the partner BLE SDK.
 *
 * Threading:
 * - Suspend and callback entry points run their real work on the internal worker pool of [api.ThreadDispatcher].
 * - UI delivery moves back onto the main thread (see [api.ThreadDispatcher.runOnMainThread]).
 *
 * All public surface here is `object` in Kotlin → compiles to `CRSPartnerBLESDK.INSTANCE.xxx(...)` in Java.
 */
object CRSPartnerBLESDK {

    /**
     * Pairs a submitted worker task with the subscriptions it produced; data class equality is
     * what the replace call in addDeviceConnectionStateCallback uses to check that the entry still
     * holds this task with an empty subscription list.
     */
    internal data class CallbackRegistration(
        val task: TaskHandle,
        val subscriptions: List<Subscription>,
    ) {
        /**
         * The future is cancelled with interruption before any subscription is removed; an entry
         * whose task has not yet stored its subscriptions has an empty list, so only the task is
         * stopped.
         */
        fun cancel() {
            task.future.cancel(true)
            subscriptions.forEach { it.unsubscribeBlock() }
        }
    }

    private const val TAG = "CRSPartnerBLESDK"
    /**
     * The keep-alive loop sleeps this long before each repeat start call; the first start runs
     * synchronously in startHeartBroadcast, so the first keep-alive call comes one interval after
     * it.
     */
    private const val HEART_BROADCAST_KEEP_ALIVE_MILLIS = 60_000L

    // === 生命周期字段 ===

    /** 全局单例 runtime；initialize 内被覆盖，release 内被置 null；volatile 保证对 worker 线程可见。 */
    @Volatile
    private var runtime: SdkRuntime? = null

    /** 守护 runtime 字段的替换：initialize/release 这种会改 runtime 字段的变更，用它整锁守住。 */
    private val lock = Any()

    /** 当前会话内已锁定的 (deviceName, deviceModel, sportStartTimeInSec) 组合，防止 Watch 用户主动
     *  退出后被重复开播。
     *  ID 格式为 "<deviceName>@<deviceModel>@<sportStartTimeInSec>"。
     *  release 时清空。 */
    private val lockedSportStartTimeSet: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** 设备连接状态回调注册表。
     *  key = 调用方传入的 callback 实例;
     *  value = 该 callback 对应的注册任务及推送 Subscription 列表。
     *  生命周期：addDeviceConnectionStateCallback 写入，removeDeviceConnectionStateCallback / release 时 cancel。  */
    private val connectionStateCallbackTasks = ConcurrentHashMap<OnDeviceConnectionStateChangeCallback, CallbackRegistration>()

    // Facade — public API
    /** 关闭 SDK,释放所有后台资源、清空订阅；SDK 会回到 uninitialized 状态。 重新使用前需再次调用
     * [initialize]。 */
    fun release() {
        try {
            synchronized(lock) {
                // resetLogger is true only here, so a plain release also shuts the logger down,
                // while a re-initialize keeps it running.
                releaseLocked(resetLogger = true)
            }
        } catch (t: Throwable) {
            // Any failure leaves as a PartnerBleSdkException; a throwable that is not one becomes
            // INTERNAL_ERROR with its own message, or "release failed" if it has none.
            throw t.toPartnerBleSdkException("release failed")
        }
    }

    /**
     * Callers must hold lock. Both release and initialize call it; initialize passes false because
     * it has just called SdkLogger.init with the new config and still logs afterwards. With no
     * runtime, the safe calls skip the repo and the dispatcher, so a second release does no harm.
     */
    private fun releaseLocked(resetLogger: Boolean) {
        // 同步取消所有设备连接状态回调；重新 initialize 后这些回调不会恢复
        synchronized(connectionStateCallbackTasks) {
            // Cancelling under the map's monitor means a connection task cannot store
            // subscriptions in the middle of this; once the map is cleared, that task's replace
            // returns false and it unsubscribes what it got.
            connectionStateCallbackTasks.values.forEach { it.cancel() }
            connectionStateCallbackTasks.clear()
        }
        // Clearing the set means a sport start key locked by a watch user exit can be broadcast
        // again after a new initialize.
        lockedSportStartTimeSet.clear()

        // 清理所有内部缓存和listener before dispatcher shutdown
        runtime?.bleBridgeRepo?.release()
        // dispatcher不再使用，shutdown掉线程池并清空主线程 Handler 的消息
        runtime?.dispatcher?.shutdown()
        // From here on, requireRuntime throws NOT_INITIALIZED until initialize builds a new
        // runtime.
        runtime = null

        if (resetLogger) {
            SdkLogger.shutdown()
        }
    }

    // === 业务入口 ===

    /**
     * 初始化 SDK。已初始化且 config 一致时复用已有 runtime。
     *
     * @throws PartnerBleSdkException
     */
    @Throws(PartnerBleSdkException::class)
    fun initialize(context: Context, config: SdkInitConfig) {
        try {
            val appContext = context.applicationContext
            // The logger is set up before validation so that a config rejected below can still be
            // logged.
            SdkLogger.init(appContext, config)
            // isBlank rejects both the empty string and whitespace-only values, and so does the
            // partnerUserId check.
            if (config.clientId.isBlank()) {
                val errMsg = "clientId is required"
                SdkLogger.logError(TAG, "initialize,invalid config,$errMsg")
                throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_INVALID_ARGUMENT, errMsg)
            }
            if (config.partnerUserId.isBlank()) {
                val errMsg = "partnerUserId is required"
                SdkLogger.logError(TAG, "initialize,invalid config,$errMsg")
                throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_INVALID_ARGUMENT, errMsg)
            }

            synchronized(lock) {
                // 已初始化且 config 完全一致 → no-op，直接返回
                if (runtime?.config == config) {
                    SdkLogger.logInfo(TAG, "initialize,reuse runtime,config=$config")
                    // Equality here is SdkInitConfig's equals; with no runtime the left side is
                    // null, so a first call always goes on to build one. Returning inside
                    // synchronized releases the lock.
                    return
                }
                // 新config或首次初始化，放弃掉已有的runtime
                releaseLocked(resetLogger = false)
                // 以下为初始化：config、repo保存为members，其余为拼出的内部member
                val internalConfig = InternalSdkConfig(
                    appContext = appContext,
                    clientId = config.clientId,
                    clientType = ClientType.ANDROID,
                    partnerUserId = config.partnerUserId,
                    env = config.environment,
                    packageName = appContext.packageName,
                )
                val authLocalDataSource = AuthLocalDataSource(appContext)
                // The local auth store is given the environment value before the auth repository
                // is built on top of it.
                authLocalDataSource.applyEnvironment(config.environment.value)
                val authRemote = AuthRemoteDataSource(internalConfig)
                val authRepo = AuthRepository(internalConfig, authLocalDataSource, authRemote)
                val bleBridgeRemote = BleBridgeRemoteDataSource(internalConfig)
                val bleBridgeRepo = BleBridgeRepo(bleBridgeRemote)
                val partnerCase = PartnerUseCase(authRepo, bleBridgeRepo)
                val dispatcher = ThreadDispatcher()

                // The volatile field is written only after every part is built, so other threads
                // see either null or a complete runtime. If anything above throws, releaseLocked
                // has already run and runtime stays null.
                runtime = SdkRuntime(appContext, config, internalConfig, authRepo, bleBridgeRepo, partnerCase, dispatcher)
                SdkLogger.logInfo(TAG, "initialize,success,config=$config")
            }
        } catch (t: Throwable) {
            throw t.toPartnerBleSdkException("initialize failed")
        }
    }

    // === suspend 风格：投递到 worker 执行 ===

    /**
     * 获取授权信息并在主线程拉起授权 deep link，返回授权信息中的设备列表；不等待用户完成授权。
     *
     * @throws [com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException]
     */
    suspend fun authorize(
        request: AuthorizationRequest,
    ): AuthorizationResult {
        // requireRuntime runs on the caller's thread before any dispatch, so NOT_INITIALIZED is
        // thrown straight from the call and is not logged. The local r keeps the whole block on
        // this runtime even if the field changes meanwhile; the other suspend entry points use the
        // same pattern.
        val r = requireRuntime()
        return r.dispatcher.runSuspending {
            SdkLogger.logInfo(TAG, "authorize,start,scope=${request.scope.value}")
            try {
                val authInfo = r.authRepo.getAuthInfo(request)
                SdkLogger.logInfo(TAG, "authorize,get auth info success,deviceCount=${authInfo.devices.size}")

                // open deeplink 需要在主线程调用，用同步方式等一下，后续继续在子线程执行
                r.dispatcher.runOnMainThreadBlocking {
                    // The deep link is opened with the application context. authorize returns once
                    // it has been opened, not once the user finishes, and the devices in the
                    // result come from getAuthInfo.
                    DeepLinkUtils.openDeeplink(r.appContext, authInfo.deeplink)
                    SdkLogger.logInfo(TAG, "authorize,open deeplink success")
                }

                // domain payload → api model
                AuthorizationResult(devices = authInfo.devices.map { AuthorizedDevice(it.deviceName, it.deviceModel) })
            } catch (t: Throwable) {
                SdkLogger.logErrorWithCause(TAG, "authorize,failed,scope=${request.scope.value}", t)
                // A PartnerBleSdkException from the repository keeps its own code; anything else
                // becomes INTERNAL_ERROR with the original as cause.
                throw t.toPartnerBleSdkException("authorize failed")
            }
        }
    }

    /**
     * 处理授权完成后的回跳 URL，换取授权结果并返回已授权设备列表。
     *
     * @throws [com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException]
     */
    suspend fun handleOpenURL(
        url: String,
    ) : AuthorizationResult {
        val r = requireRuntime()
        return r.dispatcher.runSuspending {
            SdkLogger.logInfo(TAG, "handleOpenURL,start")
            try {
                // The URL is passed on unchanged; the payload's grantId is only logged, and its
                // devices are mapped to name and model pairs.
                val payload = r.authRepo.handleOpenURL(url)
                SdkLogger.logInfo(
                    TAG,
                    "handleOpenURL,success,grantId=${payload.grantId},deviceCount=${payload.devices.size}"
                )
                AuthorizationResult(
                    devices = payload.devices.map { AuthorizedDevice(it.deviceName, it.deviceModel) }
                )
            } catch (t: Throwable) {
                SdkLogger.logErrorWithCause(TAG, "handleOpenURL,failed", t)
                throw t.toPartnerBleSdkException("handleOpenURL failed")
            }
        }
    }

    /**
     * 查询已授权设备。
     */
    suspend fun listAuthorizedDevices(): List<AuthorizedDeviceWithConnection> {
        val r = requireRuntime()
        return r.dispatcher.runSuspending {
            SdkLogger.logInfo(TAG, "listAuthorizedDevices,start")
            try {
                // The use case already returns the API model list, so it is passed through without
                // mapping.
                val deviceWithConnectionList = r.partnerUseCase.listAuthorizedDevices()
                SdkLogger.logInfo(TAG, "listAuthorizedDevices,success,deviceCount:${deviceWithConnectionList.size}")
                deviceWithConnectionList
            } catch (t: Throwable) {
                SdkLogger.logErrorWithCause(TAG, "listAuthorizedDevices,failed", t)
                throw t.toPartnerBleSdkException("listAuthorizedDevices failed")
            }
        }
    }

    // 失败只触发一次 onFailure，避免 subscribe 和 keep-alive 同时失败时重复通知。
    private fun notifyHeartBroadcastFailure(
        runtime: SdkRuntime,
        failureNotified: AtomicBoolean,
        callback: OnHeartRateChangeCallback,
        throwable: PartnerBleSdkException,
    ) {
        // compareAndSet lets exactly one of the subscribe and keep-alive paths deliver onFailure;
        // the other path has already logged its error but does not notify the caller.
        if (failureNotified.compareAndSet(false, true)) {
            runtime.dispatcher.runOnMainThread { callback.onFailure(throwable) }
        }
    }

    /**
     * 开始心率广播：通知设备开播，订阅心率，并每 60 秒 keep-alive 一次。
     *
     * @param sportStartTimeInSec 运动开始时间戳（Unix 秒级，1..Int.MAX_VALUE），同时用于拼接
     *        Watch 用户退出后的锁定 key。超出范围抛 `SDK_ERROR_CODE_INVALID_ARGUMENT`。
     * @param callback 心率订阅回调。订阅或 keep-alive 失败只通过 onFailure 通知一次；
     *                 Watch 用户主动退出运动 → `onFailure(WATCH_USER_EXIT_LOCKED)`。
     * @return protocolRet 与 stopAction，调用 stopAction 停止心率广播。
     */
    suspend fun startHeartBroadcast(
        sportStartTimeInSec: Long,
        callback: OnHeartRateChangeCallback,
    ): HeartBroadcastResult {
        val r = requireRuntime()
        return r.dispatcher.runSuspending {
            SdkLogger.logInfo(TAG, "startHeartBroadcast,start,sportStartTimeInSec:$sportStartTimeInSec")
            // 格式校验， 抛出给调用方
            if (sportStartTimeInSec <= 0 || sportStartTimeInSec > Int.MAX_VALUE) {
                val errorMessage = "sportStartTimeInSec must be in 1..${Int.MAX_VALUE}"
                SdkLogger.logError(TAG, "startHeartBroadcast,invalid argument,sportStartTimeInSec:$sportStartTimeInSec")
                throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_INVALID_ARGUMENT, errorMessage)
            }

            // The range check makes this conversion lossless; the Int form is what the device
            // calls, the lock key and the sample filter all use.
            val sportStartTimeInSecInt = sportStartTimeInSec.toInt()
            try{
                // The device key is needed to build the lock key, so a failure to resolve a single
                // authorized device shows up before the lock check. For example, device "W1",
                // model "M2" and start 1000 give "W1@M2@1000".
                val deviceKey = r.partnerUseCase.getSingleAuthorizedDeviceKey()
                val sportStartTimeSetKey = "${deviceKey.deviceName}@${deviceKey.deviceModel}@$sportStartTimeInSecInt"

                // Watch 用户主动退出后，该 sportStartTimeInSec 被锁定，后续重拉一律本地直接失败
                if (lockedSportStartTimeSet.contains(sportStartTimeSetKey)) {
                    // Thrown inside the try, so the catch below rethrows it unchanged with its
                    // WATCH_USER_EXIT_LOCKED code and no device call is made.
                    throw PartnerBleSdkException(
                        SdkErrorCode.SDK_ERROR_CODE_WATCH_USER_EXIT_LOCKED,
                        "sportStartTimeInSec is locked by watch user exit"
                    )
                }

                SdkLogger.logInfo(TAG, "startHeartBroadcast,device selected,deviceKey:${deviceKey}")

                // 主动通知一次硬件开播，成功进入keepAlive流程
                val startResult = r.partnerUseCase.startHeartBroadcast(deviceKey, sportStartTimeInSecInt)

                // This flag is shared by the subscribe task and the keep-alive task, and each
                // heart broadcast gets its own.
                val heartBroadcastFailureNotified = AtomicBoolean(false)

                // subscribe 和 keep-alive 各自独立回收。
                val heartBroadcastSubscription = AtomicReference<Subscription?>()
                // Runs on a worker. heartBroadcastSubscription stays null until the flow is
                // obtained. Stopping swaps in an empty subscription, so a flow obtained after that
                // is unsubscribed here at once.
                val subscribeTask = r.dispatcher.submitTask {
                    try {
                        // Only samples whose sportStartUtc equals this session's start time reach
                        // the callback, so samples from another session on the same device are
                        // dropped.
                        val subscription = r.partnerUseCase.getHardwareHeartRateFlow(
                            deviceKey = startResult.deviceKey,
                        ) { sample ->
                            if (sample.sportStartUtc == sportStartTimeInSecInt) {
                                r.dispatcher.runOnMainThread { callback.onChange(sample.toApiModel()) }
                            }
                        }
                        // The compareAndSet fails only when the stop action or a keep-alive
                        // failure has already put the empty marker in the slot.
                        if (!heartBroadcastSubscription.compareAndSet(null, subscription)) {
                            subscription.unsubscribeBlock()
                        }
                    } catch (e: Throwable) {
                        SdkLogger.logErrorWithCause(
                            TAG,
                            "heartBroadcastSample,failed,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${startResult.deviceKey}",
                            e,
                        )
                        // This covers failure to obtain the flow; it shares the once-only failure
                        // notice with the keep-alive path.
                        notifyHeartBroadcastFailure(
                            r,
                            heartBroadcastFailureNotified,
                            callback,
                            e.toPartnerBleSdkException("heart broadcast sample failed"),
                        )
                    }
                }

                val keepAliveTask = r.dispatcher.submitTask {
                    // The interrupt from cancel(true) usually arrives while sleeping; Thread.sleep
                    // then throws InterruptedException outside runCatching, which ends the task
                    // body by exception instead of through this check.
                    while (!Thread.currentThread().isInterrupted) {
                        Thread.sleep(HEART_BROADCAST_KEEP_ALIVE_MILLIS)
                        runCatching {
                            // Each repeat call reuses the device key and Int start time from the
                            // first start result.
                            r.partnerUseCase.startHeartBroadcast(startResult.deviceKey, sportStartTimeInSecInt)
                        }.onFailure { e ->
                            if (e is PartnerBleSdkException && e.code == SdkErrorCode.SDK_ERROR_CODE_WATCH_USER_EXIT_LOCKED) {
                                // 锁定该开播 key，后续 startHeartBroadcast 本地直接失败
                                lockedSportStartTimeSet.add(sportStartTimeSetKey)
                            }
                            SdkLogger.logErrorWithCause(
                                TAG,
                                "heartBroadcastKeepAlive,failed,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${startResult.deviceKey}",
                                e,
                            )
                            // A keep-alive failure also ends the heart-rate stream. The pending
                            // subscribe task is cancelled, then any subscription already set is
                            // removed; one obtained later is removed by the subscribe task.
                            subscribeTask.future.cancel(true)
                            // getAndSet returns null if the subscribe task has not finished yet.
                            // The empty marker keeps the slot non-null, so a later getAndSet from
                            // the stop action gets the marker, whose unsubscribe does nothing.
                            heartBroadcastSubscription.getAndSet(Subscription {})?.unsubscribeBlock?.invoke()
                            notifyHeartBroadcastFailure(
                                r,
                                heartBroadcastFailureNotified,
                                callback,
                                e.toPartnerBleSdkException("heart broadcast keep alive failed"),
                            )
                            // A failure with any code ends the loop after one report. For
                            // WATCH_USER_EXIT_LOCKED the key has already been added, so a restart
                            // with the same device and start time fails locally.
                            break
                        }
                    }
                }

                SdkLogger.logInfo(
                    TAG,
                    "startHeartBroadcast,success,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${startResult.deviceKey},protocolRet:${startResult.protocolRet}"
                )
                // The stop action cancels keep-alive before subscribe, so no further start call is
                // issued after stopping, then removes the subscription and sends the device stop
                // on a worker.
                return@runSuspending HeartBroadcastResult(
                    protocolRet = startResult.protocolRet,
                    stopAction = {
                        SdkLogger.logInfo(
                            TAG,
                            "stopHeartBroadcast,start,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${startResult.deviceKey}"
                        )
                        // 主动停止同步取消本地任务，避免调用结束后仍收到 keep-alive/subscribe 回调；
                        keepAliveTask.future.cancel(true)
                        subscribeTask.future.cancel(true)
                        heartBroadcastSubscription.getAndSet(Subscription {})?.unsubscribeBlock?.invoke()
                        r.dispatcher.submitTask {
                            // The stop action returns before this call finishes; its outcome is
                            // only logged and never reaches either callback.
                            runCatching {
                                r.partnerUseCase.stopHeartBroadcast(startResult.deviceKey, sportStartTimeInSecInt)
                            }.onSuccess { stopResult ->
                                SdkLogger.logInfo(
                                    TAG,
                                    "stopHeartBroadcast,success,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${stopResult.deviceKey},protocolRet:${stopResult.protocolRet}"
                                )
                            }.onFailure { e ->
                                SdkLogger.logErrorWithCause(
                                    TAG,
                                    "stopHeartBroadcast,failed,sportStartTimeInSec:$sportStartTimeInSec,deviceKey:${startResult.deviceKey}",
                                    e,
                                )
                            }
                        }
                    },
                )
            }catch (e: Throwable){
                // Reached for a failed device lookup, a locked key or a failed first start; in
                // each case neither background task has been submitted yet.
                SdkLogger.logErrorWithCause(TAG, "startHeartBroadcast,failed,sportStartTimeInSec:$sportStartTimeInSec", e)
                throw e.toPartnerBleSdkException("startHeartBroadcast failed")
            }
        }
    }

    /**
     * 注册设备连接/权限状态变化的回调；同一 callback 重复注册会先取消旧的注册。
     * 回调在主线程执行。
     *
     * @param callback  单一回调 [OnDeviceConnectionStateChangeCallback]，权限和连接状态变化走同一个入口。
     */
    @Throws(PartnerBleSdkException::class)
    fun addDeviceConnectionStateCallback(
        callback: OnDeviceConnectionStateChangeCallback
    ) {
        try {
            // requireRuntime is inside the try, and its PartnerBleSdkException passes through the
            // catch unchanged.
            val r = requireRuntime()
            SdkLogger.logInfo(TAG, "addDeviceConnectionStateCallback,start")
            // The map key is the callback object itself, so registering the same instance again
            // cancels the old task and drops its subscriptions first.
            connectionStateCallbackTasks.remove(callback)?.cancel()
            // The lock is held until the registration is stored, and the task takes it before
            // attaching its subscriptions, so the task always finds its registration stored.
            synchronized(connectionStateCallbackTasks) {
                // lateinit lets the task body refer to its own handle. The body reads task only
                // inside its synchronized block, which it cannot enter until this outer block has
                // assigned the handle and stored the entry.
                lateinit var task: TaskHandle
                task = r.dispatcher.submitTask {
                    try {
                        // Each state change is posted to the main thread separately and carries
                        // the device name, model and connection state.
                        val subscriptions = r.partnerUseCase.getDeviceConnectionStateChangeFlow { deviceConnectionStateChange ->
                            r.dispatcher.runOnMainThread {
                                callback.onChange(
                                    deviceConnectionStateChange.deviceKey.deviceName,
                                    deviceConnectionStateChange.deviceKey.deviceModel,
                                    deviceConnectionStateChange.connectionState
                                )
                            }
                        }
                        // Subscriptions are attached only while this task's registration is still
                        // the entry for this callback. If it was removed, replaced or released
                        // meanwhile, they are unsubscribed here.
                        val stored = synchronized(connectionStateCallbackTasks) {
                            // This replace succeeds only if the current entry equals the pending
                            // one built from this same task with an empty list; an entry built
                            // from a later registration holds a different task, so it does not
                            // match.
                            connectionStateCallbackTasks.replace(
                                callback,
                                CallbackRegistration(task, emptyList()),
                                CallbackRegistration(task, subscriptions),
                            )
                        }
                        if (!stored) {
                            subscriptions.forEach { it.unsubscribeBlock() }
                        }
                    } catch (e: Throwable) {
                        // A failure here is only logged; the callback is never told, and the entry
                        // stays with empty subscriptions until removed or released.
                        SdkLogger.logErrorWithCause(TAG, "addDeviceConnectionStateCallback,failed", e)
                    }
                }
                // The registration is stored after the task is submitted. The task only updates
                // this entry and never creates one.
                connectionStateCallbackTasks[callback] = CallbackRegistration(task, emptyList())
            }
        } catch (t: Throwable) {
            // Failures leave as PartnerBleSdkException, with NOT_INITIALIZED kept as is.
            throw t.toPartnerBleSdkException("addDeviceConnectionStateCallback failed")
        }
    }

    /**
     * 取消注册 addDeviceConnectionStateCallback 添加的设备连接/权限状态回调。
     */
    fun removeDeviceConnectionStateCallback(callback: OnDeviceConnectionStateChangeCallback) {
        try {
            // An unknown callback gives null and nothing happens. This path does not call
            // requireRuntime, so it also works after release.
            connectionStateCallbackTasks.remove(callback)?.cancel()
            SdkLogger.logInfo(TAG, "removeDeviceConnectionStateCallback,success")
        } catch (t: Throwable) {
            throw t.toPartnerBleSdkException("removeDeviceConnectionStateCallback failed")
        }
    }

    /**
     * 撤销授权。
     */
    suspend fun revoke() {
        val r = requireRuntime()
        // The block's value is Unit, so nothing is returned to the caller; a failure is logged and
        // thrown.
        r.dispatcher.runSuspending {
            SdkLogger.logInfo(TAG, "revoke,start")
            try {
                r.authRepo.revoke()
                SdkLogger.logInfo(TAG, "revoke,success")
            } catch (t: Throwable) {
                SdkLogger.logErrorWithCause(TAG, "revoke,failed", t)
                throw t.toPartnerBleSdkException("revoke failed")
            }
        }
    }

    // === Callback 风格：投递到 worker 执行，结果用 `runOnMainThread` 回主线程 ===

    fun authorize(request: AuthorizationRequest, callback: SdkResultCallback<AuthorizationResult>) {
        // runAsync calls requireRuntime on the caller's thread, so an uninitialized SDK throws
        // from this call instead of reaching callback.onFailure.
        runAsync(callback) { authorize(request) }
    }

    fun handleOpenURL(url: String, callback: SdkResultCallback<AuthorizationResult>) {
        runAsync(callback) { handleOpenURL(url) }
    }

    fun listAuthorizedDevices(callback: SdkResultCallback<List<AuthorizedDeviceWithConnection>>) {
        runAsync(callback) { listAuthorizedDevices() }
    }

    fun revoke(callback: SdkResultCallback<Unit>) {
        runAsync(callback) { revoke() }
    }

    fun startHeartBroadcast(
        sportStartTimeInSec: Long,
        heartRateCallback: OnHeartRateChangeCallback,
        resultCallback: SdkResultCallback<HeartBroadcastResult>,
    ) {
        // heartRateCallback receives samples and the one-time stream failure, while resultCallback
        // receives the start result or the start failure once.
        runAsync(resultCallback) { startHeartBroadcast(sportStartTimeInSec, heartRateCallback) }
    }

    // 在 worker 上启动 suspend 块，结果切回主线程交给 callback
    private fun <T> runAsync(callback: SdkResultCallback<T>, block: suspend () -> T) {
        // This throws directly if no runtime exists, before anything is submitted.
        val r = requireRuntime()
        r.dispatcher.submitTask {
            // With EmptyCoroutineContext the block starts on this worker thread, and resumeWith
            // runs on whichever thread resumes it after a suspension, once, with the final
            // outcome.
            block.startCoroutine(object : Continuation<T> {
                override val context: CoroutineContext = EmptyCoroutineContext

                override fun resumeWith(result: Result<T>) {
                    result.onSuccess { value ->
                        r.dispatcher.runOnMainThread { callback.onSuccess(value) }
                    }
                    result.onFailure { e ->
                        r.dispatcher.runOnMainThread {
                            // Errors that are already PartnerBleSdkException keep their code;
                            // others become INTERNAL_ERROR with "async API failed" used only when
                            // they have no message.
                            callback.onFailure(e.toPartnerBleSdkException("async API failed"))
                        }
                    }
                }
            })
        }
    }

    /**
     * The Int session start is widened to Long for the API model; the timestamp and heart rate are
     * copied as they are.
     */
    private fun HeartRateStream.Sample.toApiModel(): HrSample =
        HrSample(sportStartTimeInSec = sportStartUtc.toLong(), timestampInSec = timestamp, heartRate = heartRate)

    // 已是 PartnerBleSdkException 则原样返回，否则包装为 INTERNAL_ERROR
    private fun Throwable.toPartnerBleSdkException(defaultMessage: String): PartnerBleSdkException =
        this as? PartnerBleSdkException ?: PartnerBleSdkException(
            SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
            message ?: defaultMessage,
            cause = this,
        )

    /**
     * 返回当前 runtime；未初始化时抛 NOT_INITIALIZED。
     */
    private fun requireRuntime(): SdkRuntime {
        // Every caller reads the volatile field once, so a release after this check does not
        // affect a caller that already holds the runtime.
        return runtime ?: throw PartnerBleSdkException(
            SdkErrorCode.SDK_ERROR_CODE_NOT_INITIALIZED,
            "SDK is not initialized, please call initialize() first."
        )
    }
}
