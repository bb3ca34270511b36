/*
 * Defines the callback through which capability results are delivered back by requestId, together
 * with its Binder plumbing. Whoever holds a non-local listener binder uses Proxy, which turns
 * onAck, onGetPackageInfo and onGetServiceVersion into transactions 1, 2 and 3. The receiving Stub
 * decodes them in onTransact and calls its own implementation. Each payload is a requestId, then a
 * presence flag, then the parcelable when the flag is nonzero.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.PackageInfoParcelable;
import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * Callback for capability requests answered later.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface ICapabilityListener extends IInterface {
    /**
     * Every Proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface. A mismatch makes enforceInterface throw SecurityException, so both sides
     * must use this exact string.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.ICapabilityListener";

    /**
     * requestId is passed through unchanged, so the receiver can match the callback to the
     * ICapabilityManager call that used the same id.
     */
    void onAck(int requestId, Status status);
    void onGetPackageInfo(int requestId, PackageInfoParcelable packageInfo);
    void onGetServiceVersion(int requestId, ServiceVersionParcelable serviceVersion);

    public static abstract class Stub extends Binder implements ICapabilityListener {
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
            // lets asInterface skip the Proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process yields the Stub itself, so calls
         * run directly without parceling. Any other binder gets a new Proxy.
         */
        public static ICapabilityListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ICapabilityListener) {
                return (ICapabilityListener) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Answers the standard descriptor query so the caller can confirm which interface
                // this binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    // Example: Proxy.onAck(7, null) writes 7 and then 0. This case reads 7, sees
                    // the 0 flag, and calls onAck(7, null) without reading a Status.
                    Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
                    onAck(requestId, status);
                    // Marks success in the reply, so the Proxy's readException finds no error and
                    // returns normally.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    PackageInfoParcelable packageInfo = data.readInt() != 0 ? PackageInfoParcelable.CREATOR.createFromParcel(data) : null;
                    onGetPackageInfo(requestId, packageInfo);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    ServiceVersionParcelable serviceVersion = data.readInt() != 0 ? ServiceVersionParcelable.CREATOR.createFromParcel(data) : null;
                    onGetServiceVersion(requestId, serviceVersion);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than 1 to 3 fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Built only by asInterface. It holds the remote binder and sends each callback as a
         * blocking transaction.
         */
        private static class Proxy implements ICapabilityListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onAck(int requestId, Status status) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the caller waits until the receiver's
                    // onTransact has run.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // RemoteException, such as from a dead receiving process, is rethrown
                    // unchecked because the interface methods declare no checked exceptions.
                    throw new RuntimeException(e);
                } finally {
                    // Both parcels return to the pool on every path, including after an exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onGetPackageInfo(int requestId, PackageInfoParcelable packageInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    if (packageInfo != null) {
                        data.writeInt(1);
                        packageInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 must stay paired with case 2 in onTransact, or the payload would be
                    // decoded as a different callback.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onGetServiceVersion(int requestId, ServiceVersionParcelable serviceVersion) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    if (serviceVersion != null) {
                        data.writeInt(1);
                        serviceVersion.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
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
