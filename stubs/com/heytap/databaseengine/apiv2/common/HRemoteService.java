// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the remote APIs of the Health app; the stand-in serves IUserInfoManager from its store.
package com.heytap.databaseengine.apiv2.common;

import com.heytap.databaseengine.apiv2.IUserInfoManager;

import java.util.ArrayList;

public final class HRemoteService {
    private static final HRemoteService INSTANCE = new HRemoteService();
    // The stand-in store keeps no user profile, so a read answers an empty list.
    private final IUserInfoManager userInfoManager = listener -> listener.onSuccess(0, new ArrayList<>());

    public static HRemoteService getInstance() {
        return INSTANCE;
    }

    public <T> T remoteApi(Class<T> api) {
        if (api != IUserInfoManager.class) {
            throw new IllegalArgumentException("no remote api " + api.getName());
        }
        return api.cast(userInfoManager);
    }
}
