// Host driver for the Xiaomi wear companion app stand-in (com.mi.health.XmsWearableService) and its
// watch. install makes the companion app's service known to the package manager and binds it for
// the intent WearableApiClient uses; the actions play the watch.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.mi.health.XmsWearableService;

public class XiaomiWatch {
    private static final String ACTION = "com.xiaomi.wearable.XMS_WEARABLE_SERVICE";
    public static XmsWearableService service;

    public static void install(Application app) {
        service = new XmsWearableService();
        ComponentName component = new ComponentName("com.mi.health", XmsWearableService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("com.mi.health"), component, service);
    }

    /** The watch app sends text to the phone. */
    public static void sendMessage(String text) throws RemoteException {
        service.watchSendsMessage(text);
    }

    /** The watch app's status changes, e.g. 1 running in front, 0 closed. */
    public static void setAppStatus(int status) throws RemoteException {
        service.watchAppStatusChanges(status);
    }

    /** The watch goes out of reach (false) or comes back (true). */
    public static void setConnected(boolean connected) throws RemoteException {
        service.watchConnectionChanges(connected);
    }

    /** What the watch received so far: messages, launches, notifications. */
    public static String received() {
        return String.join("\n", service.received);
    }
}
