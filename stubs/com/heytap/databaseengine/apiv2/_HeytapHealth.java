// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// holds the application context given to HeytapHealthApi.init.
package com.heytap.databaseengine.apiv2;

import android.content.Context;

public final class _HeytapHealth {
    private static volatile Context context;

    private _HeytapHealth() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("HeytapHealthApi.init has not been called");
        }
        return context;
    }
}
