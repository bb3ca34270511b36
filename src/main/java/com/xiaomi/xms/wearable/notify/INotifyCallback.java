/*
 * Returns the Status of a notification send over Binder. The Proxy writes the interface token and
 * the Status into a Parcel and sends them as a one-way transaction with the single code this
 * interface defines. The Stub's onTransact checks the token, reads the Status back and calls
 * onResult on the receiving side.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

/**
 * Status of IWearableInterface.sendNotification.
 */
public interface INotifyCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.notify.INotifyCallback";

    void onResult(Status status) throws RemoteException;

    abstract class Stub extends Binder implements INotifyCallback {
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static INotifyCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INotifyCallback ? (INotifyCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    // A null Status written by the Proxy arrives here as null.
                    onResult(data.readTypedObject(Status.CREATOR));
                    return true;
                default:
                    // Codes this interface does not define fall to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements INotifyCallback {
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
                    // Recycled in finally so the Parcel is returned even when transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onResult(Status status) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeTypedObject(status, 0);
                send(TRANSACTION_onResult, request);
            }
        }
    }
}
