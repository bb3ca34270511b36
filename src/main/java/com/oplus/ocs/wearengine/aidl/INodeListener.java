/*
 * Notifies a process over Binder when a node connects or disconnects. Both callbacks carry one
 * nullable NodeParcelable, so Proxy and Stub.onTransact differ only in the transaction code: 1 for
 * connected and 2 for disconnected. Each call waits for the reply and rethrows any exception the
 * listener's side reported.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.NodeParcelable;

/**
 * Callback for a device connecting or disconnecting.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface INodeListener extends IInterface {
    /**
     * This token is checked by enforceInterface in each case below; if it differs,
     * enforceInterface throws and the callback never runs.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.INodeListener";

    void onPeerConnected(NodeParcelable node);
    void onPeerDisconnected(NodeParcelable node);

    public static abstract class Stub extends Binder implements INodeListener {
        public Stub() {
            // This lets asInterface return this object itself when called in the same process, so
            // node callbacks then run as plain method calls with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder read from a parcel becomes a null listener here rather than a Proxy.
         */
        public static INodeListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof INodeListener) {
                return (INodeListener) localInterface;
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
                    // Reads the presence flag written by Proxy: 0 gives null, and any other value
                    // makes NodeParcelable.CREATOR rebuild the node from the bytes that follow.
                    NodeParcelable node = data.readInt() != 0 ? NodeParcelable.CREATOR.createFromParcel(data) : null;
                    onPeerConnected(node);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    NodeParcelable node = data.readInt() != 0 ? NodeParcelable.CREATOR.createFromParcel(data) : null;
                    onPeerDisconnected(node);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INodeListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Code 1 here must match case 1 in onTransact; swapping the codes between the two
             * methods would report connects as disconnects.
             */
            public void onPeerConnected(NodeParcelable node) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (node != null) {
                        data.writeInt(1);
                        node.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, reply, 0);
                    // Throws on this thread whatever exception the listener side wrote in place of
                    // writeNoException.
                    reply.readException();
                } catch (RemoteException e) {
                    // Transport failures, such as the listener's process having died, reach the
                    // caller as an unchecked RuntimeException.
                    throw new RuntimeException(e);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPeerDisconnected(NodeParcelable node) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (node != null) {
                        data.writeInt(1);
                        node.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(2, data, reply, 0);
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
