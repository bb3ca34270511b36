/*
 * Reports the outcome of a launch as a single Status over Binder. The Proxy writes the interface
 * token and the Status into a pooled Parcel and sends it as a one-way transaction. The Stub checks
 * the token and passes the decoded Status to onWearAppLaunched, so success and failure both arrive
 * through this one method and must be told apart by the Status.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

/**
 * Answer of IWearableInterface.launchWearApp; a failure is a non-success status.
 */
public interface IWearAppLaunchedCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback";

    void onWearAppLaunched(Status status) throws RemoteException;

    abstract class Stub extends Binder implements IWearAppLaunchedCallback {
        /**
         * The only code this interface defines; any other code goes to Binder's default handling.
         */
        static final int TRANSACTION_onWearAppLaunched = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IWearAppLaunchedCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWearAppLaunchedCallback ? (IWearAppLaunchedCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onWearAppLaunched:
                    data.enforceInterface(DESCRIPTOR);
                    // readTypedObject reads the null marker that writeTypedObject wrote, so a null
                    // Status arrives as null.
                    onWearAppLaunched(data.readTypedObject(Status.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IWearAppLaunchedCallback {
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
                    // One-way with no reply Parcel, so this returns once Binder accepts the data
                    // and does not wait for the receiver.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onWearAppLaunched(Status status) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                request.writeTypedObject(status, 0);
                send(TRANSACTION_onWearAppLaunched, request);
            }
        }
    }
}
