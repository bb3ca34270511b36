/*
 * Exposes a node sub-service over Binder. getNode asks for a NodeParcelable for a package name.
 * addListener and removeListener hand over an INodeListener binder that the service can later
 * call. Every reply carries the exception header, then a 1 or 0 presence flag and, when 1, the
 * result object. Listeners travel as strong binders, so a service in another process receives an
 * INodeListener proxy that calls back into the client's process.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.NodeParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * Connected-device (node) sub-service.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface INodeManager extends IInterface {
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.INodeManager";

    /**
     * The service may answer null; onTransact sends that as a lone 0 flag and the proxy turns it
     * back into null.
     */
    NodeParcelable getNode(String packageName);
    Status addListener(String packageName, INodeListener listener);
    Status removeListener(String packageName, INodeListener listener);

    public static abstract class Stub extends Binder implements INodeManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INodeManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof INodeManager) {
                return (INodeManager) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // The reply holds the exception header, the presence flag, then the node; a
                    // null result writes only the 0 flag.
                    NodeParcelable result = getNode(packageName);
                    reply.writeNoException();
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
                    // INodeListener.Stub.asInterface turns the binder back into a listener. A null
                    // binder stays null, and a binder from another process becomes a Proxy the
                    // service can call later. A binder from this process becomes the listener
                    // object itself.
                    INodeListener listener = INodeListener.Stub.asInterface(data.readStrongBinder());
                    Status result = addListener(packageName, listener);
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
                    INodeListener listener = INodeListener.Stub.asInterface(data.readStrongBinder());
                    // For a remote client, each call wraps the binder in a new Proxy, so the
                    // object passed here is not the same instance as the one an earlier
                    // addListener received.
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
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INodeManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * This lookup blocks, because flags 0 makes transact wait until getNode has run on the
             * service side.
             */
            public NodeParcelable getNode(String packageName) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag written by case 1: 0 yields null, and any other
                    // value means a NodeParcelable follows in reply.
                    return reply.readInt() != 0 ? NodeParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    // Binder failures, such as the service process having died, surface as an
                    // unchecked RuntimeException rather than RemoteException.
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status addListener(String packageName, INodeListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // This sends the listener's binder, not the object; for a local Stub that
                    // binder is the Stub itself, so the service calls back into this process. A
                    // null listener is sent as a null binder.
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

            public Status removeListener(String packageName, INodeListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    // The Status is built from reply before this finally block recycles it, so the
                    // returned object does not depend on the pooled parcel.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
