/*
 * Binds to an external wearable service and exposes its operations as methods that return a Task.
 * The single instance from getInstance starts a bind when it is created. Most methods build a
 * TaskRunnable whose execute() calls the service through proxy and completes its completionSource
 * from the AIDL callback, turning a failed Status into an exception. proxy forwards to the bound
 * service, queues the call in pendingCalls while a bind is pending, and throws when no bind could
 * be started. onServiceConnected stores the service, notifies serviceListeners and replays the
 * queue, while the listener fields are shared with the registration tasks and their callbacks.
 */
package com.xiaomi.xms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.ArrayMap;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusResult;
import com.xiaomi.xms.wearable.appstatus.WatchAppStatusListener;
import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.IPermissionCheckCallback;
import com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.DataQueryResult;
import com.xiaomi.xms.wearable.node.DataSubscribeResult;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.OnDataChangedListener;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;
import com.xiaomi.xms.wearable.tasks.Task;
import com.xiaomi.xms.wearable.tasks.TaskRunnable;
import com.xiaomi.xms.wearable.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WearableApiClient {

    /**
     * Created once by getInstance and not reset when the service disconnects or the binding dies.
     */
    public static WearableApiClient instance;

    public final Context context;
    public final IWearableInterface proxy;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or a dead binding. The
     * proxy handler reads it, as do the methods that skip the queue.
     */
    public volatile IWearableInterface service;
    /**
     * Set only after the service confirms a registration and cleared only after it confirms an
     * unregistration. A non-null value makes registering fail, and null makes unregistering fail.
     */
    public volatile OnMessageReceivedListener messageListener;
    /**
     * Follows the same rules as messageListener, applied to the app-status listener.
     */
    public volatile WatchAppStatusListener appStatusListener;
    /**
     * Guarded by its own monitor. The proxy handler fills it, and drainPendingCalls or
     * onServiceDisconnected empties it.
     */
    public final LinkedList<AwaitCall> pendingCalls = new LinkedList<>();
    /**
     * Each listener is called on every connect and disconnect, on the main thread where
     * ServiceConnection callbacks are delivered.
     */
    public final ArrayList<OnServiceConnectionListener> serviceListeners = new ArrayList<>();
    /**
     * True from a bindService call that returned true until the next connect, disconnect or
     * binding-died callback. connect() starts a bind only when this is false and service is null.
     */
    public boolean binding;

    /**
     * The application context is kept, so the static instance does not hold on to the caller's
     * Activity or Service. connect() runs before proxy is assigned, and the connection callbacks
     * read service and the queue but never proxy.
     */
    public WearableApiClient(Context context) {
        this.context = context.getApplicationContext();
        connect();
        // Calls made while the service is still binding are queued and replayed once it connects
        InvocationHandler proxyHandler = new InvocationHandler() {
            @Override
            public final Object invoke(Object proxy, Method method,
                                       Object[] args) throws IllegalAccessException,
                    InvocationTargetException {
                // Each proxied call first retries a bind when none is bound or pending, for
                // example after a disconnect or after bindService returned false.
                if (service == null && !binding) {
                    connect();
                }
                // A bind is pending, so the call is queued and null is returned at once. The
                // caller's callback argument fires only after the call is replayed. The check is
                // under the queue lock, so a connect cannot drain the queue between it and the add.
                synchronized (pendingCalls) {
                    if (service == null && binding) {
                        // The argument array is kept as it is, so the callback stub inside it is
                        // the one that the replay later answers.
                        pendingCalls.addLast(new AwaitCall(method, args));
                        return null;
                    }
                }
                // The bind could not be started, so the call fails and its task fails with it.
                if (service == null) {
                    throw new IllegalStateException("not bond");
                }

                // When bound, the call goes straight to the service on the calling thread and its
                // return value is passed back.
                return method.invoke(service, args);
            }
        };

        // Every API method here goes through this proxy except checkPermission, checkPermissions
        // and getApiLevel. Those three use service directly and throw when it is null instead of
        // queuing.
        proxy = (IWearableInterface) Proxy.newProxyInstance(
                IWearableInterface.class.getClassLoader(),
                new Class[]{IWearableInterface.class},
                proxyHandler
        );
    }

    /**
     * Lazily creates the one shared client under the class lock. Once the client exists, the
     * context passed to later calls is ignored.
     */
    public static WearableApiClient getInstance(Context context) {
        synchronized (WearableApiClient.class) {
            if (instance == null) {
                instance = new WearableApiClient(context);
            }
            return instance;
        }
    }

    /**
     * One intercepted proxy call, kept until the bind completes: the interface method and the
     * exact argument array, including the caller's callback.
     */
    public static class AwaitCall {
        public final Method method;
        public final Object[] args;

        public AwaitCall(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }
    }

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            IWearableInterface boundService;
            // A null binder leaves service null.
            if (binder == null) {
                boundService = null;
            } else {
                // queryLocalInterface returns the implementation itself when the service lives in
                // this process. Otherwise the binder is wrapped in the generated Stub.Proxy, which
                // marshals each call across processes.
                IInterface localInterface = binder.queryLocalInterface(IWearableInterface.DESCRIPTOR);
                boundService = localInterface instanceof IWearableInterface ? (IWearableInterface) localInterface
                        : new IWearableInterface.Stub.Proxy(binder);
            }
            service = boundService;
            binding = false;
            // Listeners learn of the connection before the queued calls are replayed.
            Iterator<OnServiceConnectionListener> it = serviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onServiceConnected();
            }
            // The replay must come after service is assigned, because drainPendingCalls invokes
            // each call on it.
            drainPendingCalls(WearableApiClient.this);
            try {
                // The client callback is registered after the replay, so replayed calls reach the
                // service first. A failed registration is only printed, and the connection stays
                // in use.
                service.registerCallback(new ClientCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing service while binding is false makes the next proxy call run connect()
            // again.
            service = null;
            binding = false;
            // Calls still in the queue are discarded without being replayed.
            synchronized (pendingCalls) {
                pendingCalls.clear();
            }
            Iterator<OnServiceConnectionListener> it = serviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onServiceDisconnected();
            }
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            // The dead binding is released and its state cleared, so connect() binds afresh; calls
            // queued meanwhile are replayed once the new binding connects.
            context.unbindService(this);
            service = null;
            binding = false;
            connect();
        }
    };

    public final void connect() {
        // Does nothing while a service is bound or a bind is pending, so repeated calls start at
        // most one bind.
        if (service == null && !binding) {
            Intent intent = new Intent("com.xiaomi.wearable.XMS_WEARABLE_SERVICE");
            intent.setPackage("com.mi.health");
            // resolveService returns null when no installed component in the first package handles
            // the action. The intent is then pointed at the second package, which is not checked.
            if (context.getPackageManager().resolveService(intent, 0) == null) {
                intent.setPackage("com.xiaomi.wearable");
            }
            // bindService returns false when it cannot bind, and binding then stays false. Proxy
            // calls then retry connect() and throw if that bind also fails.
            binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Replays queued calls in order under the queue lock. A failing call is printed, fails its
     * callback and does not stop the rest. The queue is emptied afterwards.
     */
    public static void drainPendingCalls(WearableApiClient client) {
        // The proxy handler takes the same lock to enqueue, so the queue cannot change while it is
        // being replayed.
        synchronized (client.pendingCalls) {
            Iterator<AwaitCall> it = client.pendingCalls.iterator();
            while (it.hasNext()) {
                AwaitCall call = it.next();
                try {
                    // Each call runs on the thread that delivers onServiceConnected, with its
                    // original arguments, and its return value is discarded.
                    call.method.invoke(client.service, call.args);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    // The callback, the last argument, is failed so that the caller's task ends.
                    try {
                        // The callback is taken to be the last parameter. For
                        // getConnectedNodes(INodeCallback), types has length 1, so
                        // INodeCallback.onFailure(Status) is called on the caller's stub with
                        // status -1 and the cause's text, which fails its task. A callback type
                        // without onFailure(Status), or a call with no parameters (index -1),
                        // lands in the catch below, and its task gets no answer here.
                        Class<?>[] types = call.method.getParameterTypes();
                        types[types.length - 1].getMethod("onFailure", Status.class).invoke(
                                call.args[types.length - 1], new Status(-1, String.valueOf(e.getCause())));
                    } catch (Exception noCallback) {
                        // The call has no callback with onFailure(Status).
                    }
                }
            }
            // Clearing once after the loop, rather than removing entries while iterating, keeps
            // the iterator valid and replays each call exactly once.
            client.pendingCalls.clear();
        }
    }

    /**
     * One stub serves every subscription: subscribeData passes it for each item, and each change
     * is routed by DataItem type to the listener in dataChangedListeners.
     */
    public IDataListener.Stub dataListener = new IDataListener.Stub() {
        @Override
        public final void onDataChanged(String packageName, final DataItem dataItem, final Bundle data) {
            if (dataChangedListeners == null) {
                return;
            }
            // The lookup uses only the item's int type. A change therefore reaches whichever
            // listener was last subscribed for that type, whatever the package.
            OnDataChangedListener listener = dataChangedListeners.get(dataItem.getType());
            DataSubscribeResult result = createDataResult(data, dataItem);
            // Changes for types with no subscribed listener are dropped once the result has been
            // built.
            if (listener != null) {
                listener.onDataChanged(packageName, dataItem, result);
            }
        }
    };

    /**
     * Keyed by DataItem type. Entries are added by subscribeData and removed by unsubscribeData.
     * Synchronized, since task threads write it while the binder thread reads it.
     */
    public Map<Integer, OnDataChangedListener> dataChangedListeners =
            Collections.synchronizedMap(new ArrayMap<Integer, OnDataChangedListener>());

    /*
     * Get connected nodes
     *
     * @return A result of nodes connected.
     */
    public final Task<List<Node>> getConnectedNodes() {
        // On success the task completes with the node list as the service sent it.
        return Tasks.call(new TaskRunnable<List<Node>>() {
            @Override
            public final void execute() throws RemoteException {
                proxy.getConnectedNodes(new INodeCallback.Stub() {
                    @Override
                    public void onNodesConnected(List<Node> nodes) {
                        completionSource.setResult(nodes);
                    }

                    @Override
                    public void onFailure(Status status) {
                        // A Status that ExceptionUtil maps to no exception still fails the task,
                        // with a generic exception naming the operation. Each failure callback
                        // below repeats this fallback.
                        Exception result = ExceptionUtil.convertStatusToException(status);
                        if (result != null) {
                            completionSource.setException(result);
                        } else {
                            completionSource.setException(new Exception("getConnectedNodes failed"));
                        }
                    }
                });
            }
        });
    }

    /*
     * Calls this method to check if wear app is installed.
     *
     * @param packageName The watch application name
     * @return  A boolean value indicates if the watch application is installed.
     */
    public final Task<Boolean> isWearAppInstalled(final String packageName) {
        return Tasks.call(new TaskRunnable<Boolean>() {
            @Override
            public final void execute() throws RemoteException {
                // Completes with the service's boolean as given. The task fails only through
                // onFailure.
                proxy.isWearAppInstalled(packageName, new IWearAppInstalledCallback.Stub() {
                    @Override
                    public void onWearAppInstalled(boolean isInstalled) {
                        completionSource.setResult(isInstalled);
                    }

                    @Override
                    public void onFailure(Status status) {
                        Exception result = ExceptionUtil.convertStatusToException(status);
                        if (result != null) {
                            completionSource.setException(result);
                        } else {
                            completionSource.setException(new Exception("get isWearAppInstalled failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Calls this method to send notification to wear app.
     *
     * @param title   The data's title.
     * @param content The data's content
     */
    public final Task<Status> sendNotification(
            final String packageName,
            final String title,
            final String content
    ) {
        return Tasks.call(new TaskRunnable<Status>() {
            @Override
            public final void execute() throws RemoteException {
                // The title and content are wrapped in NotificationData before the call.
                NotificationData mData = new NotificationData();
                mData.setTitle(title);
                mData.setMessage(content);
                proxy.sendNotification(packageName, mData, new INotifyCallback.Stub() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            // On success the task's value is the service's own Status, not null as
                            // in the Void methods.
                            completionSource.setResult(status);
                        } else {
                            Exception result = ExceptionUtil.convertStatusToException(status);
                            if (result != null) {
                                completionSource.setException(result);
                            } else {
                                completionSource.setException(new Exception("send Notification failed"));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Register a message listener.
     *
     * @param packageName The watch application name.
     * @param listener    received message.
     */
    public final Task<Void> registerMessageListener(
            final String packageName,
            final OnMessageReceivedListener listener
    ) {
        // The duplicate check and the storing of the listener happen in
        // RegisterMessageListenerTask and its callback.
        return Tasks.call(new RegisterMessageListenerTask(this, packageName, listener));
    }

    /**
     * Unregister a message listener.
     *
     * @param packageName The watch application name.
     */
    public final Task<Void> unregisterMessageListener(
            final String packageName
    ) {
        return Tasks.call(
                new TaskRunnable<Void>() {
                    @Override
                    public final void execute() throws RemoteException {
                        // The client keeps one message listener, not one per package.
                        // Unregistering is refused only when none is stored, and packageName is
                        // not compared with the one used to register.
                        if (messageListener == null) {
                            completionSource.setException(new IllegalStateException("you have not registered"));
                            return;
                        }
                        proxy.unregisterMessageListener(packageName, new IMessageCallback.Stub() {
                            @Override
                            public void onMessageSent(Status status) {
                                if (status.isSuccess()) {
                                    completionSource.setResult(null);
                                    // Cleared only after the service confirms. On failure the old
                                    // listener stays, and new registrations keep being refused.
                                    messageListener = null;
                                } else {
                                    Exception result = ExceptionUtil.convertStatusToException(status);
                                    if (result != null) {
                                        completionSource.setException(result);
                                    } else {
                                        completionSource.setException(new Exception("unregisterMessageListener failed"));
                                    }
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Calls this method to send message to wear app.
     *
     * @param data The data.
     */
    public final Task<Void> sendMessage(final String packageName, final byte[] data) {
        return Tasks.call(new TaskRunnable<Void>() {
            @Override
            public final void execute() throws RemoteException {
                // The byte array goes to the service unchanged, and success completes with null.
                proxy.sendMessage(packageName, data, new IMessageCallback.Stub() {
                    @Override
                    public void onMessageSent(Status status) {
                        if (status.isSuccess()) {
                            completionSource.setResult(null);
                        } else {
                            Exception result = ExceptionUtil.convertStatusToException(status);
                            if (result != null) {
                                completionSource.setException(result);
                            } else {
                                completionSource.setException(new Exception("sendMessage failed"));
                            }
                        }
                    }
                });
            }
        });
    }

    public final Task<Void> launchWearApp(
            final String packageName,
            final String className
    ) {
        return Tasks.call(new TaskRunnable<Void>() {
            @Override
            public final void execute() throws RemoteException {
                // packageName and className are passed through exactly as given.
                proxy.launchWearApp(packageName, className, new IWearAppLaunchedCallback.Stub() {
                    @Override
                    public void onWearAppLaunched(Status result) {
                        if (result.isSuccess()) {
                            completionSource.setResult(null);
                        } else {
                            Exception resultEx = ExceptionUtil.convertStatusToException(result);
                            if (resultEx != null) {
                                completionSource.setException(resultEx);
                            } else {
                                completionSource.setException(new Exception("launchWearApp failed"));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Query data for data items.
     *
     * @param dataItem the type of data
     */
    public final Task<DataQueryResult> queryData(
            final String packageName,
            final DataItem dataItem
    ) {
        return Tasks.call(new TaskRunnable<DataQueryResult>() {
            @Override
            public final void execute() throws RemoteException {
                // The reply carries the item type back. The branches below test that returned type
                // by its int value, not the requested dataItem.
                proxy.queryData(packageName, dataItem, new IDataCallback.Stub() {
                    @Override
                    public void onResult(DataItem type, Bundle data) {
                        final DataQueryResult result = new DataQueryResult();
                        // Each branch reads the key for its item type. For example, an
                        // ITEM_CONNECTION reply with connection_status 1 gives isConnected true,
                        // while 0 or a missing key gives false. ITEM_BATTERY copies
                        // battery_status, or 0 if it is missing. A type matching no branch still
                        // completes, with the fields of the new DataQueryResult left as they were.
                        if (type.getType() == DataItem.ITEM_CONNECTION.getType()) {
                            result.isConnected = data.getInt("connection_status", 0) == 1;
                        } else if (type.getType() == DataItem.ITEM_CHARGING.getType()) {
                            // A missing boolean key reads as false.
                            result.isCharging = data.getBoolean("charging_status");
                        } else if (type.getType() == DataItem.ITEM_SLEEP.getType()) {
                            result.isSleeping = data.getBoolean("sleep_status");
                        } else if (type.getType() == DataItem.ITEM_WEARING.getType()) {
                            result.isWearing = data.getBoolean("wearing_status");
                        } else if (type.getType() == DataItem.ITEM_BATTERY.getType()) {
                            result.battery = data.getInt("battery_status");
                        }
                        completionSource.setResult(result);
                    }

                    @Override
                    public void onFailure(Status status) {
                        Exception result = ExceptionUtil.convertStatusToException(status);
                        if (result != null) {
                            completionSource.setException(result);
                        } else {
                            completionSource.setException(new Exception("query failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the value passed to subscribers. Each status is read as an int with default 0:
     * wearing_status 1 becomes setWearingStatus(1), and a missing key becomes setWearingStatus(0).
     * ITEM_BATTERY and any unmatched type return a result on which no setter was called.
     */
    private DataSubscribeResult createDataResult(Bundle data, DataItem type) {
        final DataSubscribeResult result = new DataSubscribeResult();

        if (type.getType() == DataItem.ITEM_CONNECTION.getType()) {
            result.setConnectedStatus(data.getInt("connection_status", 0));
        } else if (type.getType() == DataItem.ITEM_CHARGING.getType()) {
            result.setChargingStatus(data.getInt("charging_status", 0));
        } else if (type.getType() == DataItem.ITEM_SLEEP.getType()) {
            result.setSleepStatus(data.getInt("sleep_status", 0));
        } else if (type.getType() == DataItem.ITEM_WEARING.getType()) {
            result.setWearingStatus(data.getInt("wearing_status", 0));
        }
        return result;
    }

    /**
     * Subscribe data for data items.
     *
     * @param dataItem the type of data
     */
    public final Task<Void> subscribeData(
            final String packageName,
            final DataItem dataItem,
            final OnDataChangedListener listener
    ) {
        return Tasks.call(new TaskRunnable<Void>() {
            @Override
            public final void execute() throws RemoteException {
                // There is no callback, so the task completes as soon as this returns. While a
                // bind is pending the proxy queues the call and returns, so the listener is stored
                // and the task succeeds before the service has seen the subscription.
                proxy.subscribeData(packageName, dataItem, dataListener);
                // Stored after the call, so a call that throws leaves the map unchanged. A second
                // subscription to the same type replaces the earlier listener.
                dataChangedListeners.put(dataItem.getType(), listener);
                completionSource.setResult(null);
            }
        });
    }

    /**
     * Unsubscribe data for a data item.
     *
     * @param dataItem the type of data
     */
    public final Task<Void> unsubscribeData(
            final String packageName,
            final DataItem dataItem
    ) {
        return Tasks.call(new TaskRunnable<Void>() {
            @Override
            public final void execute() throws RemoteException {
                // The listener is removed before the remote call, so changes stop being delivered
                // even if that call throws.
                dataChangedListeners.remove(dataItem.getType());
                proxy.unsubscribeData(packageName, dataItem);
                completionSource.setResult(null);
            }
        });
    }

    /**
     * Calls this method to register a listener that will be notified of changes to other watch
     * application's status.
     *
     * @param appStatusListener The listener to be notified of watch application's status changes
     */
    public final Task<Void> registerWatchAppStatusListener(
            final String packageName,
            final WatchAppStatusListener appStatusListener
    ) {
        // The duplicate check and the storing of the listener happen in
        // RegisterAppStatusListenerTask and its callback.
        return Tasks.call(new RegisterAppStatusListenerTask(this, packageName, appStatusListener));
    }

    /**
     * Unregisters the listener for the watch application's status changes registered with
     * {@link #registerWatchAppStatusListener(String, WatchAppStatusListener)}.
     *
     * @param packageName The watch application name.
     */
    public final Task<Void> unregisterWatchAppStatusListener(
            final String packageName
    ) {
        return Tasks.call(new TaskRunnable<Void>() {
            @Override
            public final void execute() throws RemoteException {
                // As with messages, the client holds one app-status listener and packageName is
                // not compared.
                if (appStatusListener == null) {
                    completionSource.setException(new IllegalStateException("you have not registered"));
                    return;
                }
                proxy.unregisterWatchAppStatusListener(packageName, new IWatchAppStatusCallback.Stub() {
                    @Override
                    public void onCallBack(Status status) {
                        if (status.isSuccess()) {
                            completionSource.setResult(null);
                            // Cleared only after success. A failed unregister keeps the listener,
                            // and new registrations keep being refused.
                            WearableApiClient.this.appStatusListener = null;
                        } else {
                            Exception result = ExceptionUtil.convertStatusToException(status);
                            if (result != null) {
                                completionSource.setException(result);
                            } else {
                                completionSource.setException(new Exception("unregisterWatchAppStatusListener failed"));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * calls this method to check the status of a watch application.
     *
     * @param packageName The watch application name
     */
    public final Task<Integer> getAppStatus(
            final String packageName
    ) {

        return Tasks.call(new TaskRunnable<Integer>() {
            @Override
            public final void execute() throws RemoteException {
                // getAppStatus needs service API level 1 or higher. Lower levels fail before the
                // status call is made. The level is read only once bound, since a call queued
                // through proxy returns no value; the status call itself is then queued.
                IWearableInterface bound = service;
                if (bound != null && bound.getApiLevel() < 1) {
                    completionSource.setException(new Exception("api level is too low"));
                    return;
                }
                proxy.getAppStatus(packageName, new IWatchAppStatusResult.Stub() {
                    @Override
                    public void onResult(int status) {
                        // The status int is passed on exactly as the service reports it.
                        completionSource.setResult(status);
                    }

                    @Override
                    public void onFailure(Status status) {
                        Exception result = ExceptionUtil.convertStatusToException(status);
                        if (result != null) {
                            completionSource.setException(result);
                        } else {
                            completionSource.setException(new Exception("getConnectedNodes failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Check if the caller has been granted a specific permission.
     *
     * @param permission which permission to converse check
     * @return A result containing a boolean indicate if the check was successful.
     */
    public final Task<Boolean> checkPermission(
            final String packageName,
            final Permission permission) {
        return Tasks.call(new TaskRunnable<Boolean>() {
            @Override
            public final void execute() throws RemoteException {
                // Uses service directly rather than proxy, so the call is never queued. While
                // unbound, execute() throws instead.
                if (service == null) {
                    throw new IllegalStateException("not bond");
                } else {
                    service.checkPermission(packageName, permission, new IPermissionCheckCallback.Stub() {
                        @Override
                        public void onPermissionGranted(boolean isGranted) {
                            completionSource.setResult(isGranted);
                        }

                        @Override
                        public void onFailure(Status status) {
                            Exception result = ExceptionUtil.convertStatusToException(status);
                            if (result != null) {
                                completionSource.setException(result);
                            } else {
                                completionSource.setException(
                                        new Exception(
                                                "checkPermission "
                                                        + permission.getName()
                                                        + " failed"
                                        )
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Check if the caller has been granted specific permissions.
     *
     * @param permissions which permission to converse check
     * @return A result containing a boolean indicate if the check was successful.
     */
    public final Task<boolean[]> checkPermissions(
            final String packageName,
            final Permission[] permissions
    ) {
        return Tasks.call(new TaskRunnable<boolean[]>() {
            @Override
            public final void execute() throws RemoteException {
                // Takes the same direct path as checkPermission: no queuing, and it throws while
                // unbound.
                if (service == null) {
                    throw new IllegalStateException("not bond");
                } else {
                    service.checkPermissions(packageName, permissions, new IPermissionsCheckCallback.Stub() {
                        @Override
                        public void onPermissionGranted(boolean[] results) {
                            // The array comes back as the service sent it.
                            completionSource.setResult(results);
                        }

                        @Override
                        public void onFailure(Status status) {
                            Exception result = ExceptionUtil.convertStatusToException(status);
                            if (result != null) {
                                completionSource.setException(result);
                            } else {
                                completionSource.setException(
                                        new Exception(
                                                "checkPermission "
                                                        + permissions
                                                        + " failed"
                                        )
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    public final Task<Permission[]> requestPermissions(
            final String packageName,
            final Permission[] permissions
    ) {
        return Tasks.call(new TaskRunnable<Permission[]>() {
            @Override
            public final void execute() throws RemoteException {
                proxy.requestPermissions(packageName, permissions, new IPermissionCallback.Stub() {
                    @Override
                    public void onPermissionGranted(Permission[] grantedPermissions) {
                        // A null or empty grant fails the task. Any non-empty grant succeeds with
                        // just those permissions: asking for two and being granted one completes
                        // with a one-element array.
                        if (grantedPermissions == null || grantedPermissions.length == 0) {
                            completionSource.setException(new Exception("permission denied"));
                        } else {
                            completionSource.setResult(grantedPermissions);
                        }
                    }

                    @Override
                    public void onFailure(Status status) {
                        Exception result = ExceptionUtil.convertStatusToException(status);
                        if (result != null) {
                            completionSource.setException(result);
                        } else {
                            completionSource.setException(new Exception("requestPermissions failed"));
                        }
                    }
                });
            }
        });
    }

    public final Task<Integer> getApiLevel() {
        return Tasks.call(new TaskRunnable<Integer>() {
            @Override
            public final void execute() throws RemoteException {
                // Answers synchronously from the bound service inside execute(). While unbound it
                // throws, as checkPermission does.
                if (service == null) {
                    throw new IllegalStateException("not bond");
                } else {
                    completionSource.setResult(service.getApiLevel());
                }
            }
        });
    }

}
