/*
 * Binder glue for the service interface in both directions. A caller holds a Proxy, whose methods
 * each write the interface token and arguments into a Parcel and hand it to call; call blocks on a
 * synchronous transact and rethrows any exception reported in the reply. On the service side,
 * onTransact maps the transaction code back to a method and reads the arguments in the same order
 * they were written. It turns each callback binder back into its interface with that type's
 * Stub.asInterface, then writes a no-exception header into the reply. Write order in each Proxy
 * method and read order in the matching case are the wire format, so they must change together.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusListener;
import com.xiaomi.xms.wearable.appstatus.IWatchAppStatusResult;
import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.IPermissionCheckCallback;
import com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

/**
 * The companion app's wearable service. Every call answers through its callback argument,
 * except getApiLevel, which returns the level at once.
 */
public interface IWearableInterface extends IInterface {
    /**
     * Interface token that every Proxy method writes first and every onTransact case checks with
     * enforceInterface; it is also the key asInterface looks up in the local process. Both ends
     * must use the identical string, or each call fails the check.
     */
    String DESCRIPTOR = "com.xiaomi.xms.wearable.IWearableInterface";

    void registerCallback(IWearableCallback callback) throws RemoteException;

    void getConnectedNodes(INodeCallback callback) throws RemoteException;

    void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException;

    void sendNotification(String nodeId, NotificationData notification, INotifyCallback callback) throws RemoteException;

    void registerMessageListener(String nodeId, IMessageListener listener, IMessageCallback callback) throws RemoteException;

    void unregisterMessageListener(String nodeId, IMessageCallback callback) throws RemoteException;

    void sendMessage(String nodeId, byte[] data, IMessageCallback callback) throws RemoteException;

    void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback) throws RemoteException;

    void queryData(String nodeId, DataItem dataItem, IDataCallback callback) throws RemoteException;

    void subscribeData(String nodeId, DataItem dataItem, IDataListener listener) throws RemoteException;

    void unsubscribeData(String nodeId, DataItem dataItem) throws RemoteException;

    void registerWatchAppStatusListener(String nodeId, IWatchAppStatusListener listener, IWatchAppStatusCallback callback) throws RemoteException;

    void unregisterWatchAppStatusListener(String nodeId, IWatchAppStatusCallback callback) throws RemoteException;

    int getApiLevel() throws RemoteException;

    void getAppStatus(String nodeId, IWatchAppStatusResult callback) throws RemoteException;

    void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback) throws RemoteException;

    void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback) throws RemoteException;

    void requestPermissions(String nodeId, Permission[] permissions, IPermissionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWearableInterface {
        /**
         * Transaction codes are positional offsets from FIRST_CALL_TRANSACTION, so
         * registerCallback is FIRST_CALL_TRANSACTION and requestPermissions is
         * FIRST_CALL_TRANSACTION + 17. Both ends must agree on every number. Inserting or
         * reordering an entry shifts the codes after it and routes calls to the wrong method on a
         * peer built with the old list.
         */
        static final int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getConnectedNodes = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isWearAppInstalled = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendNotification = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerMessageListener = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterMessageListener = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendMessage = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_launchWearApp = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_queryData = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_subscribeData = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_unsubscribeData = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_registerWatchAppStatusListener = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_unregisterWatchAppStatusListener = FIRST_CALL_TRANSACTION + 12;
        /**
         * getApiLevel is the only code whose reply carries a value besides the exception header.
         */
        static final int TRANSACTION_getApiLevel = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAppStatus = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_checkPermission = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_checkPermissions = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_requestPermissions = FIRST_CALL_TRANSACTION + 17;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
            // caller in the same process gets the object itself and calls it without marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IWearableInterface asInterface(IBinder binder) {
            // A null binder, such as one read back from a null interface argument, maps to null
            // rather than to a Proxy wrapping nothing.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // If the binder belongs to another process, or its local interface is not an
            // IWearableInterface, the call goes through a Proxy; each such call builds a fresh
            // one.
            return local instanceof IWearableInterface ? (IWearableInterface) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case follows the same steps: verify the token, read the arguments in the order
            // the Proxy wrote them, call the implementation, then write the exception header that
            // the Proxy's readException expects. If the implementation throws, writeNoException is
            // not reached. Unknown codes fall through to Binder's own handling.
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is wrapped through IWearableCallback.Stub.asInterface.
                    // An implementation in the same process therefore receives the original
                    // object, while a remote one receives an IWearableCallback Proxy whose calls
                    // are one-way.
                    registerCallback(IWearableCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getConnectedNodes:
                    data.enforceInterface(DESCRIPTOR);
                    getConnectedNodes(INodeCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isWearAppInstalled:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read as nodeId and then callback, matching isWearAppInstalled
                    // in the Proxy. A null nodeId written by the caller comes back as null.
                    isWearAppInstalled(data.readString(), IWearAppInstalledCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendNotification:
                    data.enforceInterface(DESCRIPTOR);
                    // readTypedObject reads the presence marker written by writeTypedObject and,
                    // when it is set, builds the object through NotificationData.CREATOR; a null
                    // notification arrives as null.
                    sendNotification(data.readString(), data.readTypedObject(NotificationData.CREATOR), INotifyCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerMessageListener:
                    data.enforceInterface(DESCRIPTOR);
                    // Two binders are read in a row, listener first and callback second. Both are
                    // plain binders, so swapping the write order in the Proxy would not fail here;
                    // it would hand each object to the wrong parameter.
                    registerMessageListener(data.readString(), IMessageListener.Stub.asInterface(data.readStrongBinder()), IMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterMessageListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterMessageListener(data.readString(), IMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length and then the bytes written by
                    // writeByteArray. A null array arrives as null and an empty one as a
                    // zero-length array.
                    sendMessage(data.readString(), data.createByteArray(), IMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_launchWearApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Both strings are read by position: the first is nodeId, the second is path.
                    launchWearApp(data.readString(), data.readString(), IWearAppLaunchedCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_queryData:
                    data.enforceInterface(DESCRIPTOR);
                    queryData(data.readString(), data.readTypedObject(DataItem.CREATOR), IDataCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_subscribeData:
                    data.enforceInterface(DESCRIPTOR);
                    subscribeData(data.readString(), data.readTypedObject(DataItem.CREATOR), IDataListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unsubscribeData:
                    data.enforceInterface(DESCRIPTOR);
                    // unsubscribeData carries no callback, so the caller learns only whether the
                    // transaction itself raised an exception.
                    unsubscribeData(data.readString(), data.readTypedObject(DataItem.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerWatchAppStatusListener:
                    data.enforceInterface(DESCRIPTOR);
                    // Same listener-then-callback order as the registerMessageListener case.
                    registerWatchAppStatusListener(data.readString(), IWatchAppStatusListener.Stub.asInterface(data.readStrongBinder()), IWatchAppStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterWatchAppStatusListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterWatchAppStatusListener(data.readString(), IWatchAppStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getApiLevel:
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation runs before the reply is written, so a Proxy caller's
                    // thread stays blocked in transact until getApiLevel returns.
                    int result = getApiLevel();
                    // The exception header must come before the int because Proxy.call reads them
                    // in that order. For example, a reply for level 3 is laid out as 0 for no
                    // exception, then 3.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getAppStatus:
                    data.enforceInterface(DESCRIPTOR);
                    getAppStatus(data.readString(), IWatchAppStatusResult.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_checkPermission:
                    data.enforceInterface(DESCRIPTOR);
                    checkPermission(data.readString(), data.readTypedObject(Permission.CREATOR), IPermissionCheckCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_checkPermissions:
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArray pairs with writeTypedArray: it reads a length, then one
                    // presence marker and object per element. Null entries therefore come back as
                    // null, and a null array arrives as null.
                    checkPermissions(data.readString(), data.createTypedArray(Permission.CREATOR), IPermissionsCheckCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestPermissions:
                    data.enforceInterface(DESCRIPTOR);
                    requestPermissions(data.readString(), data.createTypedArray(Permission.CREATOR), IPermissionCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Marshals each call to a service in another process. Visible to the package so that
         * WearableApiClient can wrap a remote binder itself.
         */
        static class Proxy implements IWearableInterface {
            /**
             * Binder of the service in the other process. Every transaction goes to it, and
             * asBinder returns it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the call and waits; a remote exception is rethrown here. Returns the int
             * result of calls that have one.
             */
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                // A fresh reply Parcel is taken from the pool for each call and returned in
                // finally together with the request, so neither leaks when transact or
                // readException throws. Ownership of the request passes to this method, so a
                // caller must not touch it afterwards.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the transaction synchronous: the calling thread blocks until
                    // the service's onTransact returns. That covers only handing the request over;
                    // results of the other methods come through their callback argument, where
                    // they have one, not through this reply. A dead service process surfaces here
                    // as a RemoteException.
                    remote.transact(code, data, reply, 0);
                    // readException consumes the header written by writeNoException and, when the
                    // service wrote an exception instead, rethrows it on this thread. It must run
                    // before any result is read.
                    reply.readException();
                    // For void methods the 0 returned here is discarded by their callers.
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IWearableCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                // Every request starts with the interface token so the Stub's enforceInterface
                // accepts it; the arguments follow in the order of the method's parameters.
                request.writeInterfaceToken(DESCRIPTOR);
                // writeStrongInterface writes the callback's binder, or null when callback is
                // null. In the latter case the service receives null from asInterface.
                request.writeStrongInterface(callback);
                call(TRANSACTION_registerCallback, request, false);
            }

            @Override
            public void getConnectedNodes(INodeCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeStrongInterface(callback);
                call(TRANSACTION_getConnectedNodes, request, false);
            }

            @Override
            public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeStrongInterface(callback);
                call(TRANSACTION_isWearAppInstalled, request, false);
            }

            @Override
            public void sendNotification(String nodeId, NotificationData notification, INotifyCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                // writeTypedObject writes a presence marker and then, with flags 0, the
                // notification's own fields. NotificationData's writeToParcel decides that layout
                // and must agree with its CREATOR.
                request.writeTypedObject(notification, 0);
                request.writeStrongInterface(callback);
                call(TRANSACTION_sendNotification, request, false);
            }

            @Override
            public void registerMessageListener(String nodeId, IMessageListener listener, IMessageCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                // Listener before callback, matching the read order in onTransact.
                request.writeStrongInterface(listener);
                request.writeStrongInterface(callback);
                call(TRANSACTION_registerMessageListener, request, false);
            }

            @Override
            public void unregisterMessageListener(String nodeId, IMessageCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeStrongInterface(callback);
                call(TRANSACTION_unregisterMessageListener, request, false);
            }

            @Override
            public void sendMessage(String nodeId, byte[] data, IMessageCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                // The byte array is written length-first and travels whole in this one
                // transaction, so its size is bounded by the Binder transaction buffer.
                request.writeByteArray(data);
                request.writeStrongInterface(callback);
                call(TRANSACTION_sendMessage, request, false);
            }

            @Override
            public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeString(path);
                request.writeStrongInterface(callback);
                call(TRANSACTION_launchWearApp, request, false);
            }

            @Override
            public void queryData(String nodeId, DataItem dataItem, IDataCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeTypedObject(dataItem, 0);
                request.writeStrongInterface(callback);
                call(TRANSACTION_queryData, request, false);
            }

            @Override
            public void subscribeData(String nodeId, DataItem dataItem, IDataListener listener) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeTypedObject(dataItem, 0);
                request.writeStrongInterface(listener);
                call(TRANSACTION_subscribeData, request, false);
            }

            @Override
            public void unsubscribeData(String nodeId, DataItem dataItem) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeTypedObject(dataItem, 0);
                // No callback is written, matching the two reads in the unsubscribeData case.
                call(TRANSACTION_unsubscribeData, request, false);
            }

            @Override
            public void registerWatchAppStatusListener(String nodeId, IWatchAppStatusListener listener, IWatchAppStatusCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeStrongInterface(listener);
                request.writeStrongInterface(callback);
                call(TRANSACTION_registerWatchAppStatusListener, request, false);
            }

            @Override
            public void unregisterWatchAppStatusListener(String nodeId, IWatchAppStatusCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeStrongInterface(callback);
                call(TRANSACTION_unregisterWatchAppStatusListener, request, false);
            }

            @Override
            public int getApiLevel() throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                // This is the only call with hasResult true. The int read after the exception
                // header is returned as the API level.
                return call(TRANSACTION_getApiLevel, request, true);
            }

            @Override
            public void getAppStatus(String nodeId, IWatchAppStatusResult callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeStrongInterface(callback);
                call(TRANSACTION_getAppStatus, request, false);
            }

            @Override
            public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeTypedObject(permission, 0);
                request.writeStrongInterface(callback);
                call(TRANSACTION_checkPermission, request, false);
            }

            @Override
            public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                // writeTypedArray writes the length, or -1 for a null array, then a presence
                // marker and the flattened Permission for each element.
                request.writeTypedArray(permissions, 0);
                request.writeStrongInterface(callback);
                call(TRANSACTION_checkPermissions, request, false);
            }

            @Override
            public void requestPermissions(String nodeId, Permission[] permissions, IPermissionCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                // Same array encoding as checkPermissions; the service reads it back with
                // createTypedArray.
                request.writeTypedArray(permissions, 0);
                request.writeStrongInterface(callback);
                call(TRANSACTION_requestPermissions, request, false);
            }
        }
    }
}
