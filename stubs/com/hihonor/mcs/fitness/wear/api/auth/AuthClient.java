// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): asks Honor Health (host.Honor) for permissions;
// Honor Health shows its prompt and the user's answer (host.Honor.answer) comes back.
package com.hihonor.mcs.fitness.wear.api.auth;

import android.content.Context;

import com.hihonor.mcs.fitness.wear.task.Task;

import host.Honor;

public class AuthClient {
    public AuthClient(Context context) {
    }

    public Task<Void> requestPermissions(AuthCallback callback, Permission... permissions) {
        boolean allowed = Honor.allow;
        if (allowed) {
            for (Permission p : permissions) {
                Honor.granted.add(p.getName());
            }
        }
        Task.post(() -> {
            if (allowed) {
                callback.onOk(permissions);
            } else {
                callback.onCancel();
            }
        });
        return Task.done(null);
    }

    public Task<Boolean> checkPermission(Permission permission) {
        return Task.done(Honor.granted.contains(permission.getName()));
    }
}
