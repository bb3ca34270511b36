// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// sends the user to the app market page of the Health app.
package com.heytap.databaseengine.apiv2.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class InstallUtils {
    private InstallUtils() {
    }

    public static void DownloadApp(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.heytap.health")));
        }
    }
}
