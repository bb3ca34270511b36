/*
 * Defines a Binder interface with three calls: register a permission listener, check permissions,
 * and request permissions, each tied to a package name. On the client side, Stub.asInterface wraps
 * a remote binder in Proxy. Proxy writes the interface token and arguments into a Parcel and sends
 * a numbered transaction. On the service side, Stub.onTransact reads the arguments in the same
 * order, calls the implementation and writes the result back. A static default implementation,
 * settable once, takes over when a transaction is not handled.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.PermissionResultParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * The interface IPermissionManager.
 */
public interface IPermissionManager extends IInterface {
    /**
     * Interface token that Proxy writes before every call and Stub checks with enforceInterface,
     * so both sides must use exactly this string.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IPermissionManager";

    /**
     * Add listener status.
     *
     * @param packageName the package name
     * @param listener    the listener
     * @return the status
     */
    Status addListener(String packageName, IPermissionListener listener);

    /**
     * Check permission permission result parcelable.
     *
     * @param packageName the package name
     * @param perms       the perms
     * @return the permission result parcelable
     */
    PermissionResultParcelable checkPermission(String packageName, String[] perms);

    /**
     * Request permission status.
     *
     * @param packageName the package name
     * @param sessionId   the session id
     * @param perms       the perms
     * @param stringExtra the string extra
     * @return the status
     */
    Status requestPermission(String packageName, int sessionId, String[] perms, String stringExtra);

    /**
     * The type Stub.
     */
    public static abstract class Stub extends Binder implements IPermissionManager {
        /**
         * Registering this object under the descriptor lets queryLocalInterface find it when the
         * caller is in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Query Local Interface
         *
         * @param iBinder the binder
         * @return Iinterface
         */
        public static IPermissionManager asInterface(IBinder iBinder) {
            // A null binder yields null rather than a Proxy.
            if (iBinder == null) {
                return null;
            }
            // In the same process the implementation itself is returned and calls skip Parcel
            // marshalling; any other binder is wrapped in a Proxy.
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IPermissionManager)) {
                return new Proxy(iBinder);
            }
            return (IPermissionManager) localInterface;
        }

        public static IPermissionManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The default can be set only once: a second call throws even when its argument is null,
         * and null is rejected with false while nothing is set yet.
         */
        public static boolean setDefaultImpl(IPermissionManager iPermissionManager) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iPermissionManager == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iPermissionManager;
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * On Transact
         *
         * @param code  the code
         * @param data  the data
         * @param reply the reply
         * @param flags the flags
         * @return boolean
         * @throws RemoteException Couldn't call remote method
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // IBinder.INTERFACE_TRANSACTION is answered with the descriptor alone and no
            // enforceInterface check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Transaction codes: 1 is addListener, 2 is checkPermission and 3 is
            // requestPermission, matching the codes Proxy sends; any other code goes to Binder's
            // own handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy writes them (package name, session id,
                    // permission array, extra string); reordering either side corrupts the call.
                    Status requestStatus = requestPermission(data.readString(), data.readInt(), data.createStringArray(), data.readString());
                    // Reply layout is an exception header, then a marker int: 1 followed by the
                    // parcelable, or 0 for a null result, which Proxy decodes in the same order.
                    reply.writeNoException();
                    if (requestStatus != null) {
                        reply.writeInt(1);
                        requestStatus.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                PermissionResultParcelable checkResult = checkPermission(data.readString(), data.createStringArray());
                reply.writeNoException();
                if (checkResult != null) {
                    reply.writeInt(1);
                    checkResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // The listener arrives as a raw binder and is turned back into an IPermissionListener
            // before the implementation is called.
            Status listenerStatus = addListener(data.readString(), IPermissionListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            if (listenerStatus != null) {
                reply.writeInt(1);
                listenerStatus.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        /**
         * The type Proxy.
         */
        private static class Proxy implements IPermissionManager {
            /**
             * Static and so shared by every Proxy; it is set through Stub.setDefaultImpl and used
             * only when transact returns false.
             */
            public static IPermissionManager sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public Status addListener(String packageName, IPermissionListener listener) {
                try {
                    Status status;
                    // Both Parcels come from the shared pool and are recycled in the finally
                    // block, which also runs on the early return to the default implementation.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IPermissionManager.DESCRIPTOR);
                        data.writeString(packageName);
                        IBinder iBinder = null;
                        if (listener != null) {
                            iBinder = listener.asBinder();
                        }
                        data.writeStrongBinder(iBinder);
                        // Flag 0 makes this a two-way call that blocks for the reply. When
                        // transact returns false and a default is set, the call goes to the
                        // default; without a default the reply is read anyway.
                        if (!this.remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().addListener(packageName, listener);
                        }
                        // Any exception the service side recorded is rethrown here, and it must be
                        // read before the result marker.
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = Status.CREATOR.createFromParcel(reply);
                        } else {
                            status = null;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    // rethrow always throws, so the RemoteException leaves unchanged even though
                    // this method declares no checked exceptions; the throw statement only ends
                    // the path.
                    throw rethrow(e);
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public PermissionResultParcelable checkPermission(String packageName, String[] perms) {
                try {
                    PermissionResultParcelable permissionResultParcelable;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IPermissionManager.DESCRIPTOR);
                        data.writeString(packageName);
                        // A null permission array can be sent; Parcel encodes it so that
                        // createStringArray on the other side yields null.
                        data.writeStringArray(perms);
                        if (!this.remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().checkPermission(packageName, perms);
                        }
                        reply.readException();
                        if (reply.readInt() != 0) {
                            permissionResultParcelable = PermissionResultParcelable.CREATOR.createFromParcel(reply);
                        } else {
                            permissionResultParcelable = null;
                        }
                        return permissionResultParcelable;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            public String getInterfaceDescriptor() {
                return IPermissionManager.DESCRIPTOR;
            }

            public Status requestPermission(String packageName, int sessionId, String[] perms, String stringExtra) {
                try {
                    Status status;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IPermissionManager.DESCRIPTOR);
                        data.writeString(packageName);
                        // Write order must match the reads in onTransact for code 3.
                        data.writeInt(sessionId);
                        data.writeStringArray(perms);
                        data.writeString(stringExtra);
                        if (!this.remote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().requestPermission(packageName, sessionId, perms, stringExtra);
                        }
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = Status.CREATOR.createFromParcel(reply);
                        } else {
                            status = null;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            // Rethrows a checked exception unchanged from methods that do not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    /**
     * The type Default.
     */
    public static class Default implements IPermissionManager {
        /**
         * Every method returns null and asBinder returns null, so this type does nothing and suits
         * use as the default implementation.
         */
        public Status addListener(String packageName, IPermissionListener listener) {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }

        public PermissionResultParcelable checkPermission(String packageName, String[] perms) {
            return null;
        }

        public Status requestPermission(String packageName, int sessionId, String[] perms, String stringExtra) {
            return null;
        }
    }
}
