/*
 * Binder plumbing for the client-wide callback in both directions. The Stub runs in the receiving
 * process: it decodes each incoming transaction by its code and dispatches to the two abstract
 * methods that a subclass implements. The Proxy marshals the same two calls into parcels for a
 * binder in another process. Both calls are one-way, so the sender does not wait and the Stub
 * writes no reply. Write order in the Proxy and read order in onTransact form the wire format, so
 * they must change together.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-wide callback handed to the service on every connect. It reaches the listeners
 * the client has recorded, also after a reconnect, when the service no longer knows the
 * per-registration receivers.
 */
public interface IWearableCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.IWearableCallback";

    void onMessageReceived(String nodeId, byte[] data) throws RemoteException;

    void onWatchAppStatusChanged(String nodeId, int status) throws RemoteException;

    abstract class Stub extends Binder implements IWearableCallback {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Sender and receiver must number the two
         * methods the same way.
         */
        static final int TRANSACTION_onMessageReceived = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onWatchAppStatusChanged = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IWearableCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWearableCallback ? (IWearableCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onMessageReceived:
                    // enforceInterface rejects a parcel whose token is not DESCRIPTOR. Arguments
                    // are then read in the order the Proxy wrote them, and no reply is written
                    // because the one-way sender passes none.
                    data.enforceInterface(DESCRIPTOR);
                    // A null byte array written by the sender arrives here as null.
                    onMessageReceived(data.readString(), data.createByteArray());
                    return true;
                case TRANSACTION_onWatchAppStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onWatchAppStatusChanged(data.readString(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IWearableCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * One-way: the caller does not wait for the receiver to handle the call.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // With FLAG_ONEWAY, transact returns without waiting, so an exception thrown
                    // by the receiving implementation does not reach this caller.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the request to the pool even when transact
                    // throws. Callers must not use it afterwards.
                    data.recycle();
                }
            }

            @Override
            public void onMessageReceived(String nodeId, byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeByteArray(data);
                send(TRANSACTION_onMessageReceived, request);
            }

            @Override
            public void onWatchAppStatusChanged(String nodeId, int status) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeInt(status);
                send(TRANSACTION_onWatchAppStatusChanged, request);
            }
        }
    }
}
