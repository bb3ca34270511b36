/*
 * Carries either a list of Node objects or a failure Status back over Binder. The Proxy turns each
 * call into a one-way transaction with code one or two, and writes the interface token first. The
 * Stub's onTransact checks that token, rebuilds the argument with the Node or Status creator and
 * calls the matching abstract method, which the receiving side implements.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.Status;

import java.util.List;

/**
 * Answer of IWearableInterface.getConnectedNodes.
 */
public interface INodeCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.node.INodeCallback";

    void onNodesConnected(List<Node> nodes) throws RemoteException;

    void onFailure(Status status) throws RemoteException;

    abstract class Stub extends Binder implements INodeCallback {
        static final int TRANSACTION_onNodesConnected = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static INodeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INodeCallback ? (INodeCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onNodesConnected:
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArrayList reads the count written by writeTypedList and rebuilds
                    // each Node through Node.CREATOR; a null list arrives as null and an empty
                    // list as an empty list.
                    onNodesConnected(data.createTypedArrayList(Node.CREATOR));
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onFailure(data.readTypedObject(Status.CREATOR));
                    return true;
                default:
                    // Codes other than the two above fall to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements INodeCallback {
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
                    // Recycled in finally so the Parcel returns to the pool even if transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onNodesConnected(List<Node> nodes) throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                // Writes the element count, then each Node's id and name. The list has no
                // typed-object marker, so the Stub must read it with createTypedArrayList and not
                // with readTypedObject.
                request.writeTypedList(nodes);
                send(TRANSACTION_onNodesConnected, request);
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
