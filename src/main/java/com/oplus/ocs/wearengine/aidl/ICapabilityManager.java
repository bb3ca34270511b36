/*
 * Declares the capability service's calls and the Binder code that carries them. Proxy writes each
 * call as one transaction, using codes 1 to 10 in declaration order. The Stub's onTransact reads
 * the arguments back in the same order before calling its implementation. addListener and
 * removeListener pass an ICapabilityListener binder so the service can call back, and the
 * requestId on the other calls is the value those callbacks report. Every reply holds a
 * no-exception header, then a 1/0 presence flag, then the Status or result parcelable when the
 * flag is 1.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.BatteryInfoParcelable;
import com.oplus.ocs.wearengine.bean.DeviceListParcelable;
import com.oplus.ocs.wearengine.bean.DeviceModuleParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * Device capability sub-service.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface ICapabilityManager extends IInterface {
    /**
     * Every Proxy call sends this as the interface token, and the receiving side verifies it with
     * enforceInterface. A different string on either side makes enforceInterface throw
     * SecurityException.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.ICapabilityManager";

    /**
     * The listener crosses to the service as a binder. When the two sides run in different
     * processes, the service calls it back through ICapabilityListener's Proxy.
     */
    Status addListener(String packageName, ICapabilityListener listener);
    Status removeListener(String packageName, ICapabilityListener listener);
    /**
     * awake is sent as an int, 1 for true and 0 for false, and any nonzero value is read back as
     * true.
     */
    Status getServiceVersion(String packageName, int requestId, boolean awake);
    /**
     * getPackageInfo, checkInstalled and tryAwaken each carry packageNames as a single String, not
     * as an array.
     */
    Status getPackageInfo(String packageNames, int requestId, boolean awake);
    Status checkInstalled(String packageNames, int requestId, boolean awake);
    Status tryAwaken(String packageNames, int requestId, String action, int awakenType, String extraName, String extraValue, boolean awake);
    Status tryOpenUrl(String packageName, int requestId, String url, boolean awake);
    /**
     * These three return their result parcelable directly in the reply instead of a Status, and
     * they take no awake flag.
     */
    BatteryInfoParcelable getBatteryInfo(String packageName, int requestId);
    DeviceListParcelable getBindDeviceList(String packageName, int requestId);
    DeviceModuleParcelable getDeviceModule(String packageName, int requestId);

    public static abstract class Stub extends Binder implements ICapabilityManager {
        /**
         * Registering this object under DESCRIPTOR lets asInterface return it unwrapped when
         * caller and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a local Stub is returned as is. Any binder without a local
         * ICapabilityManager is wrapped in a new Proxy.
         */
        public static ICapabilityManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ICapabilityManager) {
                return (ICapabilityManager) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Replies to the standard descriptor query without reading any arguments.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    // Rejects data whose interface token is not DESCRIPTOR before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // readStrongBinder returns the listener's binder. asInterface wraps it in a
                    // listener Proxy unless the listener lives in this process.
                    ICapabilityListener listener = ICapabilityListener.Stub.asInterface(data.readStrongBinder());
                    Status result = addListener(packageName, listener);
                    // The no-exception header goes first, because the Proxy calls readException
                    // before it reads the flag.
                    reply.writeNoException();
                    // The Proxy reads this layout: 1 plus the Status, or 0 when the implementation
                    // returned null, which the caller then receives as null.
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
                    ICapabilityListener listener = ICapabilityListener.Stub.asInterface(data.readStrongBinder());
                    // Removal receives the listener the same way as addListener, so matching it
                    // against a registered listener is up to the implementation.
                    Status result = removeListener(packageName, listener);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int requestId = data.readInt();
                    // Example: Proxy.getServiceVersion(name, 12, true) writes 12 and then 1, so
                    // requestId is 12 and awake is true.
                    boolean awake = data.readInt() != 0;
                    Status result = getServiceVersion(packageName, requestId, awake);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 3, 4 and 5 share one layout: name string, requestId, awake flag. Only
                    // the transaction code selects the method.
                    String packageNames = data.readString();
                    int requestId = data.readInt();
                    boolean awake = data.readInt() != 0;
                    Status result = getPackageInfo(packageNames, requestId, awake);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageNames = data.readString();
                    int requestId = data.readInt();
                    boolean awake = data.readInt() != 0;
                    Status result = checkInstalled(packageNames, requestId, awake);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy.tryAwaken writes: packageNames, requestId, action,
                    // awakenType, extraName, extraValue, awake. Four of these are strings, so
                    // swapping two of them on one side would pass wrong values without any parse
                    // error.
                    String packageNames = data.readString();
                    int requestId = data.readInt();
                    String action = data.readString();
                    int awakenType = data.readInt();
                    String extraName = data.readString();
                    String extraValue = data.readString();
                    boolean awake = data.readInt() != 0;
                    Status result = tryAwaken(packageNames, requestId, action, awakenType, extraName, extraValue, awake);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int requestId = data.readInt();
                    // url sits between requestId and awake, matching the write order in
                    // Proxy.tryOpenUrl.
                    String url = data.readString();
                    boolean awake = data.readInt() != 0;
                    Status result = tryOpenUrl(packageName, requestId, url, awake);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // Codes 8 to 10 have no awake flag; only the name and requestId are read.
                    int requestId = data.readInt();
                    // The result travels back in this reply rather than through a listener
                    // callback.
                    BatteryInfoParcelable result = getBatteryInfo(packageName, requestId);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int requestId = data.readInt();
                    DeviceListParcelable result = getBindDeviceList(packageName, requestId);
                    reply.writeNoException();
                    // Uses the same presence-flag layout as the Status replies, with a
                    // DeviceListParcelable in place of the Status.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int requestId = data.readInt();
                    DeviceModuleParcelable result = getDeviceModule(packageName, requestId);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Codes outside 1 to 10 fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Built only by asInterface, for binders that have no local ICapabilityManager. Each
         * method is one blocking transaction on remote.
         */
        private static class Proxy implements ICapabilityManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public Status addListener(String packageName, ICapabilityListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // A null listener is written as a null binder, and the Stub's asInterface
                    // turns that back into a null listener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 means the call waits for the service's onTransact and its reply.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // readException first rethrows any exception the service wrote. After that, a
                    // flag of 0 makes this return null instead of a Status.
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    // RemoteException, for example when the service process has died, is rethrown
                    // unchecked because these methods declare no checked exceptions.
                    throw new RuntimeException(e);
                } finally {
                    // Both parcels are recycled on every path, including after an exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status removeListener(String packageName, ICapabilityListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status getServiceVersion(String packageName, int requestId, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(requestId);
                    // awake becomes 1 or 0, and the Stub treats any nonzero value as true.
                    data.writeInt(awake ? 1 : 0);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status getPackageInfo(String packageNames, int requestId, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageNames);
                    data.writeInt(requestId);
                    data.writeInt(awake ? 1 : 0);
                    // This layout is identical to codes 3 and 5, so a wrong code here would still
                    // decode cleanly and reach the wrong method.
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status checkInstalled(String packageNames, int requestId, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageNames);
                    data.writeInt(requestId);
                    data.writeInt(awake ? 1 : 0);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The write order here defines the wire layout, and case 6 must read the same seven
             * values in the same order.
             */
            public Status tryAwaken(String packageNames, int requestId, String action, int awakenType, String extraName, String extraValue, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageNames);
                    data.writeInt(requestId);
                    data.writeString(action);
                    data.writeInt(awakenType);
                    data.writeString(extraName);
                    data.writeString(extraValue);
                    data.writeInt(awake ? 1 : 0);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status tryOpenUrl(String packageName, int requestId, String url, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(requestId);
                    data.writeString(url);
                    data.writeInt(awake ? 1 : 0);
                    // url is written between requestId and awake, and case 7 reads it from that
                    // same position.
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 8 to 10 send just the name and requestId.
             */
            public BatteryInfoParcelable getBatteryInfo(String packageName, int requestId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(requestId);
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                    // A 0 flag means the service returned no battery info, and the caller receives
                    // null.
                    return reply.readInt() != 0 ? BatteryInfoParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public DeviceListParcelable getBindDeviceList(String packageName, int requestId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(requestId);
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    // Same flag handling as getBatteryInfo, decoding a DeviceListParcelable when
                    // one is present.
                    return reply.readInt() != 0 ? DeviceListParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public DeviceModuleParcelable getDeviceModule(String packageName, int requestId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(requestId);
                    // Code 10 pairs with case 10 in onTransact, which calls getDeviceModule.
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                    // Returns null when the service wrote a 0 flag, meaning it had no device
                    // module to return.
                    return reply.readInt() != 0 ? DeviceModuleParcelable.CREATOR.createFromParcel(reply) : null;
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
