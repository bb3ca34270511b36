/*
 * Carries the message and file-transfer sub-service over Binder. A client registers
 * IMessageListener and IFileTransferListener callbacks as strong binders. It then sends messages
 * and files, and acts on transfers by task id through receiveFile, rejectFile and cancelFile.
 * Proxy maps the ten methods to transaction codes 1 to 10, and Stub.onTransact dispatches those
 * codes to the implementation. Each reply begins with the exception header, then a 1 or 0 presence
 * flag and, when 1, the result object rebuilt through its CREATOR.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.wearengine.bean.FileTransferPackageNameParcelable;
import com.oplus.ocs.wearengine.bean.SendFileInfoParcelable;
import com.oplus.ocs.wearengine.common.Status;

/**
 * Message and file transfer sub-service.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface IP2pManager extends IInterface {
    /**
     * Every proxy call writes this first and every case checks it with enforceInterface, so a
     * caller built against a different descriptor is rejected before any argument is read.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IP2pManager";

    Status addMessageListener(String packageName, IMessageListener listener);
    Status removeMessageListener(String packageName, IMessageListener listener);
    Status sendMessage(String packageNames, int requestId, String path, byte[] message, boolean awake);
    FileTransferPackageNameParcelable getFileTransferPackageName(String packageName);
    Status addFileTransferListener(String packageName, IFileTransferListener listener);
    Status removeFileTransferListener(String packageName, IFileTransferListener listener);
    SendFileInfoParcelable sendFile(String packageNames, String fileUri, String fileInfo);
    Status receiveFile(String packageName, String taskId, String fileUri);
    Status rejectFile(String packageName, String taskId);
    Status cancelFile(String packageName, String taskId);

    /**
     * Service-side base class; onTransact turns each transaction into a call on the implementation
     * and parcels its result back.
     */
    public static abstract class Stub extends Binder implements IP2pManager {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface hand this object directly to callers in
            // the same process, skipping Proxy and parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder whose local interface is an IP2pManager is
         * returned as is. Anything else is wrapped in a new Proxy on each call.
         */
        public static IP2pManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IP2pManager) {
                return (IP2pManager) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case enforces the token, reads the arguments in the proxy's write order and calls
         * the implementation. It then writes the exception header followed by the flagged result.
         */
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
                    // Rebuilds the listener from the received binder: a null binder gives null,
                    // and a remote one becomes a proxy through which the service can later invoke
                    // onMessageReceived and onAck in the client's process.
                    IMessageListener listener = IMessageListener.Stub.asInterface(data.readStrongBinder());
                    Status result = addMessageListener(packageName, listener);
                    reply.writeNoException();
                    // A null Status is sent as a lone 0 flag; otherwise a 1 is followed by the
                    // Status fields, which is what the proxy reads.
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
                    IMessageListener listener = IMessageListener.Stub.asInterface(data.readStrongBinder());
                    // For a client in another process, each call wraps the binder in a fresh
                    // Proxy. The listener passed to removeMessageListener is therefore a different
                    // object from the one given to addMessageListener, even for the same client
                    // listener.
                    Status result = removeMessageListener(packageName, listener);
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
                    String packageNames = data.readString();
                    int requestId = data.readInt();
                    String path = data.readString();
                    // createByteArray pairs with writeByteArray in the proxy: it reads a length
                    // and then that many bytes, so a 3-byte message arrives as a new 3-byte array.
                    // A null array is written as length -1 and read back as null.
                    byte[] message = data.createByteArray();
                    // Booleans travel as ints: the proxy writes 1 for true and 0 for false, and
                    // any nonzero value reads as true.
                    boolean awake = data.readInt() != 0;
                    Status result = sendMessage(packageNames, requestId, path, message, awake);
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
                    String packageName = data.readString();
                    FileTransferPackageNameParcelable result = getFileTransferPackageName(packageName);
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
                    String packageName = data.readString();
                    // File-transfer listeners are rebuilt the same way through
                    // IFileTransferListener.Stub.asInterface. The service can then call
                    // onTransferRequested, onProgressChanged and onTransferCompleted on the
                    // resulting object.
                    IFileTransferListener listener = IFileTransferListener.Stub.asInterface(data.readStrongBinder());
                    Status result = addFileTransferListener(packageName, listener);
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
                    String packageName = data.readString();
                    IFileTransferListener listener = IFileTransferListener.Stub.asInterface(data.readStrongBinder());
                    Status result = removeFileTransferListener(packageName, listener);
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
                    String packageNames = data.readString();
                    String fileUri = data.readString();
                    String fileInfo = data.readString();
                    // sendFile is one of two calls here whose result is not a Status; its presence
                    // flag works the same way.
                    SendFileInfoParcelable result = sendFile(packageNames, fileUri, fileInfo);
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
                    // taskId is read second and fileUri third because Proxy.receiveFile writes
                    // them in that order. Since both are strings, a swap on one side would not
                    // fail; it would pass the URI as the task id.
                    String taskId = data.readString();
                    String fileUri = data.readString();
                    Status result = receiveFile(packageName, taskId, fileUri);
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
                    String taskId = data.readString();
                    // rejectFile and cancelFile share one argument layout, package name then task
                    // id, and differ only in transaction code, 9 versus 10. A code mix-up would
                    // silently call the other method.
                    Status result = rejectFile(packageName, taskId);
                    reply.writeNoException();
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
                    String taskId = data.readString();
                    Status result = cancelFile(packageName, taskId);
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
                    // Codes outside 1 to 10 go to Binder.onTransact, which returns false for codes
                    // it does not handle.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation bound to one remote binder. Each call obtains its own pair of
         * parcels, so calls share nothing but the remote reference.
         */
        private static class Proxy implements IP2pManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                // Returning the wrapped binder, not this, means writing this proxy into a Parcel
                // forwards the service's own binder.
                return remote;
            }

            public Status addMessageListener(String packageName, IMessageListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // This sends the listener's binder; a local IMessageListener.Stub is its own
                    // binder, so the service ends up holding a reference into this process. A null
                    // listener is sent as a null binder, which the service receives as null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into reply in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    // Reads the presence flag: 0 returns null, and any other value rebuilds a
                    // Status from the rest of reply.
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    // A RemoteException, such as one caused by the service process dying, is
                    // rethrown as an unchecked RuntimeException, so callers see no checked
                    // exception.
                    throw new RuntimeException(e);
                } finally {
                    // Both parcels are recycled in finally on every path; the return value was
                    // already read from reply before this runs.
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status removeMessageListener(String packageName, IMessageListener listener) {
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

            public Status sendMessage(String packageNames, int requestId, String path, byte[] message, boolean awake) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This order is the format case 3 reads: names, requestId, path, message, then
                    // awake. For example, requestId 7, a 3-byte message and awake true arrive as
                    // 7, the length 3 followed by its bytes, and 1.
                    data.writeString(packageNames);
                    data.writeInt(requestId);
                    data.writeString(path);
                    data.writeByteArray(message);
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

            /**
             * This call blocks until getFileTransferPackageName has run on the service side, and
             * it yields null when the service returned null.
             */
            public FileTransferPackageNameParcelable getFileTransferPackageName(String packageName) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? FileTransferPackageNameParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status addFileTransferListener(String packageName, IFileTransferListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // As with addMessageListener, only the binder is sent, and the service
                    // rebuilds it with IFileTransferListener.Stub.asInterface.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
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

            public Status removeFileTransferListener(String packageName, IFileTransferListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Passing the same listener object sends the same binder as registration did,
                    // because asBinder on a Stub returns the Stub itself and on a Proxy returns
                    // the wrapped remote.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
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

            public SendFileInfoParcelable sendFile(String packageNames, String fileUri, String fileInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageNames);
                    data.writeString(fileUri);
                    data.writeString(fileInfo);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    // This reads a SendFileInfoParcelable rather than a Status, using the
                    // flag-then-object layout written by case 7.
                    return reply.readInt() != 0 ? SendFileInfoParcelable.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status receiveFile(String packageName, String taskId, String fileUri) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(taskId);
                    data.writeString(fileUri);
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status rejectFile(String packageName, String taskId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(taskId);
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Status cancelFile(String packageName, String taskId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(taskId);
                    // Like every Status-returning method here, this returns null when the service
                    // answered with a null Status, so callers must handle null as well as a
                    // Status.
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Status.CREATOR.createFromParcel(reply) : null;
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
