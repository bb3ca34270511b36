// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the Health app's user information API.
package com.heytap.databaseengine.apiv2;

import com.heytap.databaseengine.callback.ICommonListener;

public interface IUserInfoManager {
    void readV2(ICommonListener listener);
}
