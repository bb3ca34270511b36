/*
 * Binder contract through which the remote side delivers each incoming message as a node id and a
 * byte payload. The Proxy writes the interface token, the node id and the payload in that order
 * and sends them one-way. The Stub checks the token, reads the two values back in the same order
 * and hands them to onMessageReceived.
 */
package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the messages of the watch app for one message listener registration.
 */
public interface IMessageListener extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageListener";

    void onMessageReceived(String nodeId, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IMessageListener {
        /**
         * The code alone identifies the call on the wire, so it must match the one the remote side
         * uses.
         */
        static final int TRANSACTION_onMessageReceived = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself in this process, else a Proxy that marshals each call.
         */
        public static IMessageListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMessageListener ? (IMessageListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onMessageReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the string is read before the byte
                    // array, matching the write order. createByteArray builds a new array from the
                    // parcel, and a null payload reads back as null.
                    onMessageReceived(data.readString(), data.createByteArray());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IMessageListener {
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
                    // A slow receiver does not block the sender, and the sender learns of no
                    // failure inside onMessageReceived.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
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
        }
    }
}
