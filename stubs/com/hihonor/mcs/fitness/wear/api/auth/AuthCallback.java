// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): answer of the permission prompt.
package com.hihonor.mcs.fitness.wear.api.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
