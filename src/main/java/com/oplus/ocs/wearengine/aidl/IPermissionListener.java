/*
 * Delivers the answer to a permission request across a binder as one call carrying an int request
 * id and a PermissionResultParcelable that may be null. On the calling side Proxy flattens the
 * descriptor token, the id, a presence flag and the result into one parcel and sends transaction
 * code 1, waiting for the reply. Stub.onTransact reads the same fields back and hands them to the
 * implementation's onRequestPermission.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.PermissionResultParcelable;

/**
 * Callback for the user's answer to a permission request.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface IPermissionListener extends IInterface {
    /**
     * Written first in every outgoing parcel and checked by enforceInterface on arrival, so both
     * ends must hold this exact string.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IPermissionListener";

    void onRequestPermission(int requestId, PermissionResultParcelable result);

    public static abstract class Stub extends Binder implements IPermissionListener {
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object itself within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPermissionListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IPermissionListener) {
                return (IPermissionListener) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface query with the descriptor before any method code
            // is dispatched.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    // The flag mirrors Proxy: 0 means the sender passed a null result, and any
                    // other value means a flattened PermissionResultParcelable follows.
                    PermissionResultParcelable result = data.readInt() != 0 ? PermissionResultParcelable.CREATOR.createFromParcel(data) : null;
                    onRequestPermission(requestId, result);
                    // Proxy calls readException before anything else, so the reply must begin with
                    // this clean header.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPermissionListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onRequestPermission(int requestId, PermissionResultParcelable result) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call wait for the reply instead of being one-way.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // The interface method declares no checked exceptions, so binder failures
                    // surface as unchecked errors.
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
