// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the entry point. The Health app's data store behind it is HealthDataStore; every call fails with
// 100007 when the Health app (com.heytap.health) is not installed.
package com.heytap.databaseengine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.heytap.databaseengine.apiv2.HResponse;
import com.heytap.databaseengine.apiv2._HeytapHealth;
import com.heytap.databaseengine.apiv2.auth.AuthResult;
import com.heytap.databaseengine.apiv3.DataInsertRequest;
import com.heytap.databaseengine.apiv3.DataReadRequest;
import com.heytap.databaseengine.apiv3.data.DataSet;

import java.util.List;

public class HeytapHealthApi {
    static final String HEALTH_PACKAGE = "com.heytap.health";
    static final int ERROR_APP_MISSING = 100007;
    private static final HeytapHealthApi INSTANCE = new HeytapHealthApi();

    public static void init(Context context) {
        _HeytapHealth.setContext(context.getApplicationContext());
    }

    public static HeytapHealthApi getInstance() {
        _HeytapHealth.getContext();
        return INSTANCE;
    }

    public AuthorityApi authorityApi() {
        return new AuthorityApi();
    }

    public DataApi dataApi() {
        return new DataApi();
    }

    static boolean healthAppMissing(HResponse<?> response) {
        try {
            _HeytapHealth.getContext().getPackageManager().getPackageInfo(HEALTH_PACKAGE, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            response.onFailure(ERROR_APP_MISSING);
            return true;
        }
    }

    public static class AuthorityApi {
        /** Answers the scopes the user has granted so far. */
        public void valid(HResponse<List<String>> response) {
            if (!healthAppMissing(response)) {
                response.onSuccess(HealthDataStore.grantedScopes());
            }
        }

        /** The Health app's consent: the user grants every scope. */
        public void request(Activity activity, HResponse<AuthResult> response) {
            if (!healthAppMissing(response)) {
                HealthDataStore.grantAll();
                response.onSuccess(new AuthResult());
            }
        }
    }

    public static class DataApi {
        /** Keeps the data sets; answers the number of points stored. */
        public void insert(DataInsertRequest request, HResponse<Integer> response) {
            if (!healthAppMissing(response)) {
                response.onSuccess(HealthDataStore.insert(request.getDataSets()));
            }
        }

        public void read(DataReadRequest request, HResponse<List<DataSet>> response) {
            if (!healthAppMissing(response)) {
                response.onSuccess(HealthDataStore.read(request.getDataType(), request.getStartTime(), request.getEndTime()));
            }
        }
    }
}
