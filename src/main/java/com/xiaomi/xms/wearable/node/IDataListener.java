/*
 * Binder contract that delivers one change of a subscribed item: a node id, the DataItem and a
 * Bundle of its values. The Proxy writes these three in a fixed order into a one-way transaction.
 * The Stub's onTransact checks the token, reads them back in that order and calls onDataChanged. A
 * listener that asInterface resolves to a local object is the Stub itself, so its calls run
 * directly on the caller's thread and not through Binder.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the changes of a data item subscribed with IWearableInterface.subscribeData.
 */
public interface IDataListener extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IDataListener";

    void onDataChanged(String nodeId, DataItem dataItem, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IDataListener {
        static final int TRANSACTION_onDataChanged = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IDataListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDataListener ? (IDataListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDataChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the string, then the item, then the Bundle, in the order the Proxy
                    // wrote them; changing the write order alone would misread the parcel.
                    onDataChanged(data.readString(), data.readTypedObject(DataItem.CREATOR), data.readTypedObject(Bundle.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IDataListener {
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
                    // With FLAG_ONEWAY and no reply Parcel, transact returns without waiting for
                    // the receiver, and an exception thrown in the receiver does not come back to
                    // this caller.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDataChanged(String nodeId, DataItem dataItem, Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeString(nodeId);
                request.writeTypedObject(dataItem, 0);
                // The Bundle is written last, after the node id and item; the Stub reads it in the
                // same position.
                request.writeTypedObject(data, 0);
                send(TRANSACTION_onDataChanged, request);
            }
        }
    }
}
