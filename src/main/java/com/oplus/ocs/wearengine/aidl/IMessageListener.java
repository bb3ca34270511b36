/*
 * Delivers incoming message events and send acknowledgements over Binder. Proxy writes a
 * MessageEventParcelable, or a request id and a Status, into a Parcel; each object is preceded by
 * a 1 or 0 presence flag. Stub.onTransact reads that flag to rebuild the object or to pass null.
 * onMessageReceived is the only call that returns a value. The receiver's int result is written
 * after the no-exception header and is read back by the proxy.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.MessageEventParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * Callback for incoming messages and for the acknowledgement of a sent one.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface IMessageListener extends IInterface {
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IMessageListener";

    int onMessageReceived(MessageEventParcelable message);
    void onAck(int requestId, Status status);

    public static abstract class Stub extends Binder implements IMessageListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IMessageListener) {
                return (IMessageListener) localInterface;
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
                    // The int read before the object is a presence flag. A 0 means the sender
                    // passed null, and the callback then gets null without the CREATOR running.
                    // Any nonzero value means a serialized MessageEventParcelable follows.
                    MessageEventParcelable message = data.readInt() != 0 ? MessageEventParcelable.CREATOR.createFromParcel(data) : null;
                    int result = onMessageReceived(message);
                    reply.writeNoException();
                    // The result must come after writeNoException, because the proxy calls
                    // readException before readInt; swapping them would make the proxy misread the
                    // header as the result.
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    // requestId is read before the Status flag because Proxy writes them in that
                    // order.
                    Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
                    onAck(requestId, status);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMessageListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public int onMessageReceived(MessageEventParcelable message) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a null message produces a data parcel holding only the token
                    // and a 0, and the listener's onMessageReceived receives null.
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // This is the int returned by the remote onMessageReceived, read only after
                    // readException has found no remote exception.
                    return reply.readInt();
                } catch (RemoteException e) {
                    // When the transport fails, this throws an unchecked RuntimeException and no
                    // int is returned.
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * requestId is written before the Status flag; case 2 reads them back in that same
             * order.
             */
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
