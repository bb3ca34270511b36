// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): messages between this app and its peer app on the
// watch, carried by Honor Health (host.Honor). Result codes are host.Honor's.
package com.hihonor.mcs.fitness.wear.api.p2p;

import android.content.Context;

import com.hihonor.mcs.fitness.wear.api.device.Device;
import com.hihonor.mcs.fitness.wear.task.Task;

import java.io.IOException;
import java.nio.file.Files;

import host.Honor;

public class P2pClient {
    private static final int CHUNK = 4096;
    private final Context context;
    private String peerPkgName;
    private String peerFingerPrint;

    public P2pClient(Context context) {
        this.context = context;
    }

    public P2pClient setPeerPkgName(String peerPkgName) {
        this.peerPkgName = peerPkgName;
        return this;
    }

    public P2pClient setPeerFingerPrint(String peerFingerPrint) {
        this.peerFingerPrint = peerFingerPrint;
        return this;
    }

    private static <T> Task<T> unreachable() {
        return Task.failed(new IllegalStateException("device not connected"));
    }

    public Task<Boolean> isAppInstalled(Device device, String pkgName) {
        return device.isConnected() ? Task.done(Honor.apps.containsKey(pkgName)) : unreachable();
    }

    public Task<Void> ping(Device device, PingCallback callback) {
        if (!device.isConnected()) {
            return unreachable();
        }
        int code = Honor.ping(peerPkgName);
        Task.post(() -> callback.onPingResult(code));
        return Task.done(null);
    }

    /** The payload is read when send is called; progress follows per 4 KiB, then the result. */
    public Task<Void> send(Device device, Message message, SendCallback callback) {
        if (!device.isConnected()) {
            return unreachable();
        }
        byte[] data;
        try {
            data = message.getType() == 2 ? Files.readAllBytes(message.getFile().toPath()) : message.getData();
        } catch (IOException e) {
            return Task.failed(e);
        }
        int code = Honor.receive(peerPkgName, peerFingerPrint, data);
        Task.post(() -> {
            for (long sent = CHUNK; code == Honor.SENT && sent < data.length + CHUNK; sent += CHUNK) {
                callback.onSendProgress(Math.min(sent, data.length) * 100 / data.length);
            }
            callback.onSendResult(code);
        });
        return Task.done(null);
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        if (!device.isConnected()) {
            return unreachable();
        }
        Honor.receivers.put(receiver, context);
        return Task.done(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        return receiver != null && Honor.receivers.remove(receiver) != null ? Task.done(null)
                : Task.failed(new IllegalArgumentException("receiver not registered"));
    }
}
