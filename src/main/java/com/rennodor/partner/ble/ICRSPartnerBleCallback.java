/*
 * Follows the AIDL Stub and Proxy pattern for six one-way callbacks. On the sending side,
 * Stub.asInterface wraps a remote binder in a Proxy. The Proxy writes the interface token and the
 * arguments into a Parcel and transacts with FLAG_ONEWAY, so it neither waits for nor reads a
 * reply. On the receiving side, a subclass of Stub gets onTransact, which checks the token, reads
 * the arguments back in the same order and calls the matching method. Both sides must use the same
 * transaction codes and the same argument order.
 */
package com.rennodor.partner.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way Binder callback the SDK registers with the companion app's bridge service: query
 * answers, connection changes, heart-rate samples, slave notifications, command acks and errors.
 * Byte arrays carry the serialized cybenex protobuf messages.
 */
public interface ICRSPartnerBleCallback extends IInterface {
    String DESCRIPTOR = "com.rennodor.partner.ble.ICRSPartnerBleCallback";
    /**
     * The codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact's range check
     * depends on that. A new method must take the next number after onSlaveAck, and that check's
     * upper bound must move with it.
     */
    int TRANSACTION_onQueryConnectionState = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_onConnectionStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_onHrSample = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_onSlaveNotify = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_onBridgeError = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_onSlaveAck = IBinder.FIRST_CALL_TRANSACTION + 5;

    void onQueryConnectionState(String deviceName, String deviceModel, int state, int errorCode) throws RemoteException;

    void onConnectionStateChanged(String deviceName, String deviceModel, int state, int errorCode) throws RemoteException;

    /**
     * A null array arrives as null, since writeByteArray and createByteArray both carry null
     * through.
     */
    void onHrSample(String deviceName, String deviceModel, byte[] hrSampleBytes) throws RemoteException;

    void onSlaveNotify(String deviceName, String deviceModel, byte[] slaveNotifyBytes) throws RemoteException;

    void onBridgeError(String requestId, int errorCode, String message) throws RemoteException;

    void onSlaveAck(String requestId, String deviceName, String deviceModel, byte[] slaveAckBytes) throws RemoteException;

    abstract class Stub extends Binder implements ICRSPartnerBleCallback {
        /**
         * Registers this object as the local implementation for DESCRIPTOR, which lets asInterface
         * return it directly when it is in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when the binder is local.
         * Otherwise it returns a Proxy that marshals every call across processes.
         */
        public static ICRSPartnerBleCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICRSPartnerBleCallback) {
                return (ICRSPartnerBleCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor; answering it lets the peer check
            // which interface this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the six known ones, for example FIRST_CALL_TRANSACTION + 6, go to
            // Binder's default handling and are never unmarshalled here.
            if (code < TRANSACTION_onQueryConnectionState || code > TRANSACTION_onSlaveAck) {
                return super.onTransact(code, data, reply, flags);
            }
            // This throws SecurityException when the caller's interface token differs, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onQueryConnectionState:
                    onQueryConnectionState(data.readString(), data.readString(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_onConnectionStateChanged:
                    onConnectionStateChanged(data.readString(), data.readString(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_onHrSample:
                    onHrSample(data.readString(), data.readString(), data.createByteArray());
                    break;
                case TRANSACTION_onSlaveNotify:
                    onSlaveNotify(data.readString(), data.readString(), data.createByteArray());
                    break;
                case TRANSACTION_onBridgeError:
                    onBridgeError(data.readString(), data.readInt(), data.readString());
                    break;
                // After the range check only onSlaveAck's code can reach this branch, so the
                // default case handles it.
                default:
                    onSlaveAck(data.readString(), data.readString(), data.readString(), data.createByteArray());
                    break;
            }
            // No reply is written, because callers send these one-way and pass no reply parcel.
            return true;
        }

        private static class Proxy implements ICRSPartnerBleCallback {
            /**
             * The remote binder that every call is sent to; asBinder returns it unchanged.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onQueryConnectionState(String deviceName, String deviceModel, int state, int errorCode) throws RemoteException {
                // Writes name, model, state and error code in the exact order that onTransact
                // reads them.
                Parcel data = start();
                data.writeString(deviceName);
                data.writeString(deviceModel);
                data.writeInt(state);
                data.writeInt(errorCode);
                send(TRANSACTION_onQueryConnectionState, data);
            }

            @Override
            public void onConnectionStateChanged(String deviceName, String deviceModel, int state, int errorCode) throws RemoteException {
                Parcel data = start();
                data.writeString(deviceName);
                data.writeString(deviceModel);
                data.writeInt(state);
                data.writeInt(errorCode);
                send(TRANSACTION_onConnectionStateChanged, data);
            }

            @Override
            public void onHrSample(String deviceName, String deviceModel, byte[] hrSampleBytes) throws RemoteException {
                // The payload array goes last, after the two strings, which matches
                // createByteArray's position in onTransact.
                Parcel data = start();
                data.writeString(deviceName);
                data.writeString(deviceModel);
                data.writeByteArray(hrSampleBytes);
                send(TRANSACTION_onHrSample, data);
            }

            @Override
            public void onSlaveNotify(String deviceName, String deviceModel, byte[] slaveNotifyBytes) throws RemoteException {
                Parcel data = start();
                data.writeString(deviceName);
                data.writeString(deviceModel);
                data.writeByteArray(slaveNotifyBytes);
                send(TRANSACTION_onSlaveNotify, data);
            }

            @Override
            public void onBridgeError(String requestId, int errorCode, String message) throws RemoteException {
                // The order is request id, then error code, then message; onTransact reads string,
                // int, string.
                Parcel data = start();
                data.writeString(requestId);
                data.writeInt(errorCode);
                data.writeString(message);
                send(TRANSACTION_onBridgeError, data);
            }

            @Override
            public void onSlaveAck(String requestId, String deviceName, String deviceModel, byte[] slaveAckBytes) throws RemoteException {
                // onSlaveAck puts the request id before the device fields, unlike the other
                // byte-array callbacks.
                Parcel data = start();
                data.writeString(requestId);
                data.writeString(deviceName);
                data.writeString(deviceModel);
                data.writeByteArray(slaveAckBytes);
                send(TRANSACTION_onSlaveAck, data);
            }

            /**
             * Each parcel starts with the interface token that enforceInterface checks on the
             * other side.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * FLAG_ONEWAY makes transact return without waiting, and no reply parcel is used. The
             * request parcel is recycled even when transact throws, so it must not be touched
             * afterwards.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
