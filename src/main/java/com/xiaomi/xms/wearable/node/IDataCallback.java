/*
 * Binder contract through which a query answer comes back: either a DataItem with a Bundle of
 * values, or a failure Status. The Stub is the receiving side. Its onTransact checks the interface
 * token, reads the arguments in the order the Proxy wrote them and calls the matching abstract
 * method. The Proxy is the sending side: each method writes the token and arguments into a pooled
 * Parcel and hands it to a one-way transact.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

/**
 * Answer of IWearableInterface.queryData: the item and its values in a Bundle.
 */
public interface IDataCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IDataCallback";

    void onResult(DataItem dataItem, Bundle data) throws RemoteException;

    void onFailure(Status status) throws RemoteException;

    abstract class Stub extends Binder implements IDataCallback {
        /**
         * The Proxy writes and the Stub switches on these same two codes, one and two; changing
         * them on one side only would route onResult to onFailure or to the default branch.
         */
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IDataCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDataCallback ? (IDataCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult:
                    // Throws a SecurityException before any argument is read if the token the
                    // Proxy wrote does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the item is read before the
                    // Bundle, matching the write order; a null written by writeTypedObject arrives
                    // as null.
                    onResult(data.readTypedObject(DataItem.CREATOR), data.readTypedObject(Bundle.CREATOR));
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onFailure(data.readTypedObject(Status.CREATOR));
                    return true;
                default:
                    // Codes this interface does not define go to Binder, which handles its own
                    // system transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IDataCallback {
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
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel goes back to the pool even when
                    // transact throws; the caller must not touch the Parcel after send.
                    data.recycle();
                }
            }

            @Override
            public void onResult(DataItem dataItem, Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                // writeTypedObject puts a null marker before each object, which readTypedObject on
                // the Stub side expects.
                request.writeTypedObject(dataItem, 0);
                request.writeTypedObject(data, 0);
                send(TRANSACTION_onResult, request);
            }

            @Override
            public void onFailure(Status status) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeTypedObject(status, 0);
                send(TRANSACTION_onFailure, request);
            }
        }
    }
}
