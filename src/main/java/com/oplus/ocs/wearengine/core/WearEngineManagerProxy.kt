/*
 * Keeps one bound connection from this app to a wear engine service in another package, shared
 * through a lazily built instance. connect() resolves the service intent, binds, then waits up to
 * five seconds under a lock for WearServiceConnection to store the binder and signal. Connection
 * callbacks run in order on a single-thread executor, which stores or clears the binder, tells
 * every registered ServiceBinderClient to add its listener, and notifies NodeManagerProxy. A
 * failed connection schedules a delayed reconnect on a handler thread with backoff. A missing
 * service package registers a package-change receiver that triggers the retry instead.
 */
package com.oplus.ocs.wearengine.core

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import com.oplus.ocs.wearengine.WESdk
import com.oplus.ocs.wearengine.aidl.IWearEngineService
import com.oplus.ocs.wearengine.bean.BinderParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.internal.nodeclient.NodeManagerProxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class WearEngineManagerProxy(context: Context) {

    /**
     * Holds the process-wide instance; setInstance can replace or clear it, and getSingleInstance
     * builds one on demand.
     */
    companion object ServiceResolver {
        @Volatile
        private var instance: WearEngineManagerProxy? = null

        fun getInstance(): WearEngineManagerProxy? {
            return instance
        }

        fun setInstance(wearEngineManagerProxy: WearEngineManagerProxy?) {
            instance = wearEngineManagerProxy
        }

        /**
         * The shared proxy, built on first use from the SDK's application context.
         */
        @JvmStatic
        fun getSingleInstance(): WearEngineManagerProxy = instance ?: synchronized(WearEngineManagerProxy::class.java) {
            // The second null check inside the synchronized block means two threads that both pass
            // the first check still build only one proxy.
            instance ?: WearEngineManagerProxy(WESdk.getApplicationContext()).also { instance = it }
        }

        /**
         * Returns the bind intent when the package is installed and enabled, Status(3) when it is
         * disabled, and Status(4) when the lookup throws, for example because the package is not
         * installed; connect treats 4 as a case for the package receiver.
         */
        private fun resolveServiceIntent(context: Context): ValueResult<*> {
            val packageName = "com.heytap.health"
            val packageManager = context.packageManager
            var result: ValueResult<*>

            try {
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)

                if (applicationInfo.enabled) {
                    val intent = Intent("com.oplus.ocs.wearengine.phone.SERVICE")
                    // Setting the package makes the intent explicit, so the bind can reach only
                    // that package.
                    intent.setPackage(applicationInfo.packageName)
                    result = ValueResult(intent)
                } else {
                    result = ValueResult<Intent>(Status(3))
                }

            } catch (e: Exception) {
                WearLogger.error("WearEngineManagerProxy", "Service missing when getting application info")
                result = ValueResult<Intent>(Status(4))
            }

            return result
        }
    }

    /**
     * Null means not connected; it is written by handleBinderConnected and cleared by binderDied.
     */
    private var service: IWearEngineService? = null

    /**
     * Guarded by lock. It is true from the moment a connect starts a bind until that call
     * finishes, and it decides whether handleBinderConnected wakes a waiter or schedules a
     * reconnect itself.
     */
    private var connecting = false
    private val lock = ReentrantLock()
    private val connectedCondition = lock.newCondition()
    /**
     * A single thread applies connected and disconnected callbacks in the order they arrive.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handlerThread: HandlerThread = HandlerThread("WearEngineManagerProxy").apply {
        start()
    }
    private val callback = Handler.Callback(fun(message: Message): Boolean {
        // message 0 is the delayed reconnect request
        if (message.what == 0) {
            WearLogger.debug("WearEngineManagerProxy", "start reconnect")
            // connect can block for up to five seconds, so it runs outside this handler thread.
            TaskExecutor.execute {
                connect()
            }
        }
        return false
    })
    private val handler = Handler(handlerThread.looper, callback)
    /**
     * Copy-on-write lets the connection task iterate proxies while other threads register or
     * unregister them.
     */
    private val proxies = CopyOnWriteArrayList<ServiceBinderClient<*>>()
    /**
     * Lazy, so every bindService call passes the same ServiceConnection object.
     */
    private val connection by lazy { WearServiceConnection() }

    private val deathRecipient = object : IBinder.DeathRecipient {

        // Runs on a binder thread without taking lock, and it neither schedules a reconnect nor
        // notifies the node manager.
        override fun binderDied() {
            WearLogger.debug("WearEngineManagerProxy", "binderDied")
            // Clears the binder so the next connect binds again.
            service?.asBinder()?.unlinkToDeath(this, 0)
            service = null
        }
    }

    private val appContext: Context = context

    /**
     * Supplies the delay for each scheduled reconnect and is reset once a connection succeeds.
     */
    private val backoffPolicy = ExponentialBackoff(1000L, 10000L, 0.5)

    /**
     * -1 means unknown; it goes back to -1 whenever the binder is lost.
     */
    private var serviceVersion: Int = -1

    private var receiver: PackageChangeReceiver? = null

    init {
        WearLogger.info("WearEngineManagerProxy", "init, versionName=1.0.5")
    }

    /**
     * A proxy that is already present is not added again.
     */
    fun registerProxy(proxy: ServiceBinderClient<*>) {
        if (!proxies.contains(proxy)) {
            proxies.add(proxy)
        }
    }

    fun unregisterProxy(proxy: ServiceBinderClient<*>) {
        if (proxies.contains(proxy)) {
            proxies.remove(proxy)
        }
    }

    fun getContext(): Context {
        return appContext
    }

    /**
     * If the service is null, initServiceVersion stores 0, so later calls return 0 without asking
     * again until a disconnect resets it to -1; if the remote call throws, -1 is returned.
     */
    fun getServiceVersion(): Int {
        if (serviceVersion == -1) {
            initServiceVersion()
        }
        return serviceVersion
    }

    /**
     * Returns SUCCESS at once when a binder is held. Otherwise it starts a bind unless one is
     * already in progress, then waits. Codes: 2001 bind refused or threw, 3015 timed out, 3014
     * interrupted, 3020 woken with no binder.
     */
    fun connect(): Status {
        var result: Status

        lock.lock()

        try {
            if (service != null) {
                result = Status.SUCCESS

            } else {
                result = Status.SUCCESS
                WearLogger.debug("WearEngineManagerProxy", "connect() isConnecting=$connecting")
                if (!connecting) {
                    connecting = true
                    val intentResult = ServiceResolver.resolveServiceIntent(appContext)
                    if (intentResult.status.isSuccess) {

                        try {
                            val bindSucc = appContext.bindService(intentResult.getValue() as Intent, connection, Context.BIND_AUTO_CREATE)
                            WearLogger.debug("WearEngineManagerProxy", "connect() bindService=$bindSucc")
                            if (!bindSucc) {
                                result = Status(2001)
                            }

                        } catch (e: Exception) {
                            WearLogger.error("WearEngineManagerProxy", "connect() bindService Exception $e")
                            result = Status(2001)
                        }

                    } else {
                        result = intentResult.status
                    }
                }

                if (result.isSuccess) {
                    try {
                        // await releases lock, so handleBinderConnected can take it and signal. A
                        // second caller can also enter meanwhile, see connecting set, skip the
                        // bind and wait on the same attempt.
                        if (!connectedCondition.await(5, TimeUnit.SECONDS)) {
                            result = Status(3015)
                        }
                    } catch (e: InterruptedException) {
                        result = Status(3014)
                    }
                }

                // Example: a bind refused with 2001 skips the wait, reaches here with no binder
                // and schedules a retry; only status 4 is left to the package receiver.
                if (this.service == null) {
                    if (result.isSuccess) {
                        result = Status(3020)
                    }

                    if (connecting && result.statusCode != 4) {
                        scheduleReconnect()
                    }
                }

                // service package missing: watch package changes to retry later
                if (result.statusCode == 4) {
                    if (receiver == null) {
                        val packageReceiver = PackageChangeReceiver()

                        try {
                            val intentFilter = IntentFilter()
                            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
                            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED)
                            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
                            intentFilter.addDataScheme("package")
                            appContext.registerReceiver(packageReceiver, intentFilter)
                            // Kept only once registered, so a later connect never unregisters
                            // a receiver that was not registered.
                            receiver = packageReceiver
                        } catch (e: Throwable) {
                            WearLogger.error("WearEngineManagerProxy", "register Throwable $e")
                        }
                    }

                } else {
                    // Any outcome other than a missing package drops the receiver, since normal
                    // retries take over.
                    val currentReceiver = receiver
                    if (currentReceiver != null) {
                        appContext.unregisterReceiver(currentReceiver)
                        receiver = null
                    }
                }
                WearLogger.debug("WearEngineManagerProxy", "connect() result=${result.statusMessage}")
                // Cleared before unlocking, so the next connect starts a fresh bind.
                connecting = false
            }
        } finally {
            lock.unlock()
        }
        return result
    }

    /**
     * The proxy is registered so it gets addClientListener on every later connection. The connect
     * status is ignored: the result is null when still unconnected, or a Status(8) parcelable when
     * the remote call throws.
     */
    fun fetchBinder(proxy: ServiceBinderClient<*>, type: Int): BinderParcelable? {
        if (!proxies.contains(proxy)) {
            proxies.add(proxy)
        }
        // May block the caller for up to five seconds while the bind completes.
        connect()

        var binderParcelable: BinderParcelable? = null

        try {
            binderParcelable = service?.getBinder(appContext.packageName, type)
        } catch (e: Exception) {
            WearLogger.error("WearEngineManagerProxy", "getBinder exception, $e")
            binderParcelable = BinderParcelable(Status(8))
        }
        return binderParcelable
    }

    private fun initServiceVersion() {
        try {
            // A null service stores 0 rather than leaving -1; an exception leaves the previous
            // value in place.
            serviceVersion = service?.getSelfServiceVersion(appContext.packageName) ?: 0
        } catch (e: Exception) {
            WearLogger.error("WearEngineManagerProxy", "initServiceVersion exception, $e")
        }
    }

    private fun scheduleReconnect() {
        // At most one reconnect is queued, so repeated failures do not stack messages or advance
        // the backoff further.
        if (!handler.hasMessages(0)) {
            val delay = backoffPolicy.nextDelay()
            WearLogger.debug("WearEngineManagerProxy", "reConnect(), delay=$delay")
            // When it fires, the handler callback runs connect on TaskExecutor.
            handler.sendEmptyMessageDelayed(0, delay)
        }
    }

    private inner class PackageChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter names no package, so adding, changing or removing any package schedules a
            // reconnect attempt.
            scheduleReconnect()
        }
    }

    inner class WearServiceConnection : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            WearLogger.debug("WearEngineManagerProxy", "onServiceConnected()")
            dispatchBinder(service)
            // Drops any pending retry and resets the backoff, so a later failure starts again from
            // the first delay.
            handler.removeMessages(0)
            backoffPolicy.reset()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            WearLogger.debug("WearEngineManagerProxy", "onServiceDisconnected()")
            // The binding itself stays in place; passing null clears the stored binder and
            // version.
            dispatchBinder(null)
        }

        private fun dispatchBinder(binder: IBinder?) {
            executor.execute(Runnable {
                handleBinderConnected(binder)
            })
        }

        private fun handleBinderConnected(binder: IBinder?) {
            var needReconnect: Boolean

            lock.lock()

            try {
                if (binder != null) {
                    try {
                        // linkToDeath throws when the binder has already died; the catch below
                        // then resets the state and asks for a reconnect.
                        service = IWearEngineService.Stub.asInterface(binder)
                        service?.asBinder()?.linkToDeath(deathRecipient, 0)
                        needReconnect = false
                        // Version lookup, listener registration and the SDK call run outside the
                        // lock, so a slow remote call never blocks connect.
                        TaskExecutor.execute {
                            initServiceVersion()

                            // Every registered proxy re-adds its listener on each new connection,
                            // not just on the first.
                            for (proxy in proxies) {
                                WearLogger.debug("WearEngineManagerProxy", "addClientListener proxy=$proxy")
                                proxy?.addClientListener()
                            }

                            try {
                                service?.setSDKVersion(getContext().packageName, 10005)
                            } catch (e: Exception) {
                                WearLogger.error("WearEngineManagerProxy", "setSDKVersion exception, $e")
                            }
                        }
                    } catch (e: Exception) {
                        WearLogger.error("WearEngineManagerProxy", "signalAll e:$e")
                        service = null
                        serviceVersion = -1
                        needReconnect = true
                    }
                } else {
                    service = null
                    serviceVersion = -1
                    needReconnect = true
                }

                // A caller blocked in connect is woken and reports the outcome itself; with no
                // caller waiting, a lost binder schedules its own reconnect here.
                if (connecting) {
                    connectedCondition.signalAll()
                } else if (needReconnect) {
                    scheduleReconnect()
                }
            } finally {
                lock.unlock()
            }
            WearLogger.debug("WearEngineManagerProxy", "signalAll isConnecting=$connecting needConnect=$needReconnect")
            // The node manager gets true when a binder is now held and false when it was lost,
            // outside the lock on every callback.
            TaskExecutor.execute {
                NodeManagerProxy.getInstance(getContext()).notifyNodeChanged(!needReconnect, null)
            }
        }
    }
}
