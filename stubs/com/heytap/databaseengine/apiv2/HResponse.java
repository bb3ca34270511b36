// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the answer callback of every call.
package com.heytap.databaseengine.apiv2;

public interface HResponse<T> {
    void onSuccess(T data);

    void onFailure(int errorCode);
}
