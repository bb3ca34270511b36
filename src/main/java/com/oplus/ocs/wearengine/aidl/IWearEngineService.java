/*
 * Lets a client ask a service, on behalf of a package name, for a sub-service binder chosen by an
 * int type and for a version number, and tell it which SDK version the client uses. Proxy and
 * onTransact pair the calls by transaction code: 1 for getBinder, 2 for getSelfServiceVersion and
 * 3 for setSDKVersion. Each request parcel starts with the descriptor token and then the package
 * name. getBinder's reply carries a presence flag ahead of the BinderParcelable, which is rebuilt
 * through BinderParcelable.CREATOR. Every Proxy call blocks for the reply and turns a
 * RemoteException into a RuntimeException.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.BinderParcelable;

/**
 * The phone-side wear engine service; it hands out one sub-service binder per type.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface IWearEngineService extends IInterface {
    /**
     * Checked by enforceInterface on every call and used by asInterface to find a same-process
     * implementation.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IWearEngineService";

    BinderParcelable getBinder(String packageName, int type);
    int getSelfServiceVersion(String packageName);
    void setSDKVersion(String packageName, int sdkVersion);

    public static abstract class Stub extends Binder implements IWearEngineService {
        public Stub() {
            // Without this registration asInterface would wrap even a local Stub in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWearEngineService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IWearEngineService) {
                return (IWearEngineService) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Reports the descriptor to anyone probing which interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int type = data.readInt();
                    BinderParcelable result = getBinder(packageName, type);
                    // The no-exception header goes before the result because Proxy reads it with
                    // readException before it reads the flag.
                    reply.writeNoException();
                    // Presence flag: a null from getBinder is sent as a lone 0, which Proxy turns
                    // back into null; otherwise 1 is followed by the flattened BinderParcelable.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int result = getSelfServiceVersion(packageName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int sdkVersion = data.readInt();
                    setSDKVersion(packageName, sdkVersion);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than 1 to 3 fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWearEngineService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public BinderParcelable getBinder(String packageName, int type) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(type);
                    // Code 1 here must match case 1 in onTransact, just as 2 and 3 below must
                    // match their cases.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Reads the flag written by onTransact; 0 gives null, so callers must check
                    // the result before using it.
                    return reply.readInt() != 0 ? BinderParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Both parcels are recycled whether the call succeeded or threw.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getSelfServiceVersion(String packageName) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The int is the value getSelfServiceVersion returned on the service side,
                    // read after the exception header.
                    return reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setSDKVersion(String packageName, int sdkVersion) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(sdkVersion);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
