// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): binds to Honor Health's WearKit service (host.Honor).
package com.hihonor.mcs.fitness.wear.api.connect;

import android.content.Context;
import android.content.pm.PackageManager;

import com.hihonor.mcs.fitness.wear.task.Task;

import host.Honor;

public class WearKitClient {
    private final Context context;
    private final ServiceConnectionListener listener;

    public WearKitClient(Context context, ServiceConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Task<Void> registerServiceConnectionListener() {
        try {
            context.getPackageManager().getPackageInfo(Honor.COMPANION, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Task.failed(new IllegalStateException("Honor Health is not installed"));
        }
        Honor.connections.add(listener);
        Task.post(listener::onServiceConnect);
        return Task.done(null);
    }

    public Task<Void> unregisterServiceConnectionListener() {
        return Honor.connections.remove(listener) ? Task.done(null)
                : Task.failed(new IllegalStateException("listener not registered"));
    }
}
