/*
 * Binder contract for one status report back to this app: the remote side calls onCallBack through
 * a Proxy, and the Stub here decodes the parcel and hands the Status to its subclass. The Proxy
 * writes the interface token and then the typed Status, and onTransact checks the token and reads
 * the Status in that same order. Both sides must keep this layout and the transaction code in
 * step, or the call is rejected or misread.
 */
package com.xiaomi.xms.wearable.appstatus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

/**
 * Status of a watch app status listener registration or removal.
 */
public interface IWatchAppStatusCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.appstatus.IWatchAppStatusCallback";

    void onCallBack(Status status) throws RemoteException;

    abstract class Stub extends Binder implements IWatchAppStatusCallback {
        static final int TRANSACTION_onCallBack = FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when caller
            // and receiver share a process, so those calls skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IWatchAppStatusCallback asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWatchAppStatusCallback ? (IWatchAppStatusCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    // A Status the sender wrote as null reads back as null here, so an
                    // implementation must handle that case.
                    onCallBack(data.readTypedObject(Status.CREATOR));
                    return true;
                default:
                    // Unknown codes fall to Binder, which answers its own system transactions and
                    // returns false for any other code.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IWatchAppStatusCallback {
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
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws, so no request parcel leaks.
                    data.recycle();
                }
            }

            @Override
            public void onCallBack(Status status) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeTypedObject(status, 0);
                send(TRANSACTION_onCallBack, request);
            }
        }
    }
}
