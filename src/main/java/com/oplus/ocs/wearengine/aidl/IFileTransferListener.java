/*
 * Carries file-transfer callbacks over Binder, so a process can be told about a transfer request,
 * its progress and its completion. Each Proxy method packs its arguments into a Parcel and sends
 * it under code 1, 2 or 3. Stub.onTransact unpacks that code and calls the matching abstract
 * callback that the receiving side implements. Each call waits for the reply and rethrows any
 * exception the listener's side recorded in it.
 */
package com.oplus.ocs.wearengine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for file transfers.
 * As in IPermissionManager: a local Stub is used directly, any other binder through Proxy;
 * Proxy and onTransact use the same transaction codes and argument order.
 */
public interface IFileTransferListener extends IInterface {
    /**
     * Every proxy call writes this token first and every stub case checks it with
     * enforceInterface, so both sides need the identical string or each call fails before any
     * argument is read.
     */
    String DESCRIPTOR = "com.oplus.ocs.wearengine.aidl.IFileTransferListener";

    void onTransferRequested(String taskId, long fileSize, String fileName, String fileInfo);
    void onProgressChanged(String taskId, int progress);
    void onTransferCompleted(String taskId, String fileName, int result);

    public static abstract class Stub extends Binder implements IFileTransferListener {
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so a caller in the same process calls it directly with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; for a remote binder a new Proxy is built on every call.
         */
        public static IFileTransferListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IFileTransferListener) {
                return (IFileTransferListener) localInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the Binder descriptor query; it is answered without
            // enforcing any token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    String taskId = data.readString();
                    // fileSize is read with readLong because Proxy writes it with writeLong; if
                    // the widths differed, every later read would shift and fileName and fileInfo
                    // would come out wrong.
                    long fileSize = data.readLong();
                    String fileName = data.readString();
                    String fileInfo = data.readString();
                    onTransferRequested(taskId, fileSize, fileName, fileInfo);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String taskId = data.readString();
                    int progress = data.readInt();
                    onProgressChanged(taskId, progress);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String taskId = data.readString();
                    String fileName = data.readString();
                    int result = data.readInt();
                    onTransferCompleted(taskId, fileName, result);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFileTransferListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onTransferRequested(String taskId, long fileSize, String fileName, String fileInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeLong(fileSize);
                    data.writeString(fileName);
                    data.writeString(fileInfo);
                    // Flags 0 makes this a blocking call that returns only after the listener's
                    // onTransact has run and filled reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows on this thread any exception the remote side wrote into reply in
                    // place of writeNoException.
                    reply.readException();
                } catch (RemoteException e) {
                    // A Binder failure, such as the listener's process having died, reaches the
                    // caller as an unchecked RuntimeException rather than RemoteException.
                    throw new RuntimeException(e);
                } finally {
                    // Both parcels return to the pool on every path, including the exception
                    // paths, and must not be touched after this block.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onProgressChanged(String taskId, int progress) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(taskId);
                    // progress travels as a plain int; for example, 50 is written here and read
                    // back by readInt in case 2, and neither side checks its range.
                    data.writeInt(progress);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onTransferCompleted(String taskId, String fileName, int result) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(taskId);
                    data.writeString(fileName);
                    data.writeInt(result);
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
