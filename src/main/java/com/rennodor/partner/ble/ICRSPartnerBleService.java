/*
 * The Binder contract, in the AIDL Stub and Proxy pattern, for three synchronous calls that each
 * return an int. Proxy writes the interface token and the arguments, then transacts with no flags,
 * so the caller blocks until the call ends. It then rethrows any exception the remote side wrote
 * and reads the int. Stub.onTransact reads the same fields in the same order, calls the method,
 * and writes a no-exception header followed by the result. registerCallback carries an
 * ICRSPartnerBleCallback binder, which the receiving side wraps with that interface's asInterface.
 */
package com.rennodor.partner.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the companion app's BLE bridge service. Every call returns an SdkErrorCode
 * value (0 = accepted); results arrive later on the registered {@link ICRSPartnerBleCallback}.
 */
public interface ICRSPartnerBleService extends IInterface {
    String DESCRIPTOR = "com.rennodor.partner.ble.ICRSPartnerBleService";
    /**
     * The codes are consecutive from FIRST_CALL_TRANSACTION and must match on both sides. A new
     * method needs its own case in onTransact as well as a Proxy method.
     */
    int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_queryConnectionState = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_sendMasterCommand = IBinder.FIRST_CALL_TRANSACTION + 2;

    int registerCallback(String clientId, String grantId, ICRSPartnerBleCallback callback) throws RemoteException;

    int queryConnectionState(String clientId, String grantId, String deviceName, String deviceModel) throws RemoteException;

    int sendMasterCommand(String clientId, String grantId, String deviceName, String deviceModel,
                          String requestId, byte[] masterSendBytes) throws RemoteException;

    abstract class Stub extends Binder implements ICRSPartnerBleService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when it is in this process;
         * otherwise it returns a blocking Proxy.
         */
        public static ICRSPartnerBleService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICRSPartnerBleService) {
                return (ICRSPartnerBleService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            int result;
            // Each case checks the interface token before it reads arguments, and an unknown code
            // goes to Binder's default handling.
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The received binder becomes a callback interface again: the same object if
                    // it lives in this process, otherwise a one-way Proxy. A null binder gives
                    // null.
                    result = registerCallback(data.readString(), data.readString(),
                        ICRSPartnerBleCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_queryConnectionState:
                    data.enforceInterface(DESCRIPTOR);
                    result = queryConnectionState(data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_sendMasterCommand:
                    data.enforceInterface(DESCRIPTOR);
                    result = sendMasterCommand(data.readString(), data.readString(), data.readString(),
                        data.readString(), data.readString(), data.createByteArray());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The header must come first, because the proxy's readException reads it before
            // readInt.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ICRSPartnerBleService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int registerCallback(String clientId, String grantId, ICRSPartnerBleCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(clientId);
                data.writeString(grantId);
                // A null callback is sent as a null binder rather than causing an exception.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                return call(TRANSACTION_registerCallback, data);
            }

            @Override
            public int queryConnectionState(String clientId, String grantId, String deviceName, String deviceModel) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(clientId);
                data.writeString(grantId);
                data.writeString(deviceName);
                data.writeString(deviceModel);
                return call(TRANSACTION_queryConnectionState, data);
            }

            @Override
            public int sendMasterCommand(String clientId, String grantId, String deviceName, String deviceModel,
                                         String requestId, byte[] masterSendBytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(clientId);
                data.writeString(grantId);
                data.writeString(deviceName);
                data.writeString(deviceModel);
                // The request id sits between the device fields and the payload, in the order
                // onTransact reads six values.
                data.writeString(requestId);
                data.writeByteArray(masterSendBytes);
                return call(TRANSACTION_sendMasterCommand, data);
            }

            /**
             * Blocks until the remote side returns, then readException rethrows an exception the
             * remote side wrote into the reply. Both parcels are recycled even on failure, so
             * neither can be used after this method returns.
             */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
