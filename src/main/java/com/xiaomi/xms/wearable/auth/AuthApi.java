package com.xiaomi.xms.wearable.auth;

import android.content.Context;

import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

/**
 * Permission checks and requests go to apiClient, and results arrive through the returned Task,
 * not as a direct return.
 */
public class AuthApi extends WearableApi {
    public AuthApi(Context context) {
        super(context);
    }

    /**
     * Asynchronous method to check whether the current app has a specified permission.
     * @param packageName the name of the package to check.
     * @param permission the needed permission.
     * @return A Task that can be used to query the result of the check permission operation.
     *      It will return true if the app has the specified permission.
     */
    public Task<Boolean> checkPermission(String packageName, Permission permission){
        return apiClient.checkPermission(packageName,permission);
    }

    /**
     * Asynchronous method to check permissions.
     * @param packageName the name of the package to check.
     * @param permissions Permissions to be checked.
     * @return A Task that can be used to query the result of the check permission operation.
     *      It will return a boolean[] array contains the result of checkPermissions
     */
    public Task<boolean[]> checkPermissions(String packageName, Permission[] permissions){
        // Batch form of checkPermission: the result is a boolean[] for the given permissions
        // rather than a single flag.
        return apiClient.checkPermissions(packageName,permissions);
    }

    /**
     * Asynchronous method to request permission.
     * @param packageName the name of the package to check.
     * @param permissions Permissions need tobe requested.
     * @return A Task that can be used to query the result of the request permission operation.
     *         It will return a Permission[] array contains the result of requestPermissions
     */
    public Task<Permission[]> requestPermission(String packageName,Permission... permissions){
        // Varargs, so callers may pass one Permission, several, or an array. The array is handed
        // on with no checks here.
        return apiClient.requestPermissions(packageName, permissions);
    }

}
