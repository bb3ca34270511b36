// Host stand-in: Garmin Connect Mobile (com.garmin.android.apps.connectmobile) and the one watch paired
// in it, which runs the Connect IQ app that GarminModule names. The ConnectIQ stand-in talks to it.
// Steps: host.Garmin.message("[\"done\",7]") has the watch app send a message (a JSON array);
// connect(false) takes the watch out of reach; companion(false) removes Garmin Connect Mobile;
// shutdown() stops the SDK's session; received() lists what reached the watch app.
package host;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Garmin {
    public static final String COMPANION = "com.garmin.android.apps.connectmobile";
    private static final String APP_ID = "YOUR_CONNECT_IQ_APP_ID";
    public static final IQDevice WATCH = new IQDevice(3340129905L, "Forerunner 265");
    /** Connect IQ apps installed on the watch; the watch app has the id GarminModule uses. */
    public static final Set<String> apps = new HashSet<>();
    /** App-event registrations Garmin Connect Mobile holds, by app id. */
    public static final Map<String, Consumer<List<Object>>> listeners = new HashMap<>();
    private static final List<Object> received = new ArrayList<>();
    public static boolean connected;
    private static String running;
    private static Application app;

    public static void install(Application application) {
        app = application;
        apps.clear();
        apps.add(APP_ID);
        listeners.clear();
        received.clear();
        running = null;
        connected = true;
        companion(true);
    }

    public static void companion(boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = COMPANION;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = COMPANION;
            Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            Shadows.shadowOf(app.getPackageManager()).removePackage(COMPANION);
        }
    }

    public static void connect(boolean inReach) {
        connected = inReach;
    }

    public static void shutdown() {
        ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS).shutdown(app);
    }

    /** The watch app sends a message; Garmin Connect Mobile hands it to the app registered for it. */
    public static void message(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Object> message = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            message.add(array.get(i));
        }
        running = APP_ID;
        Consumer<List<Object>> listener = listeners.get(APP_ID);
        if (connected && listener != null) {
            listener.accept(message);
        }
    }

    public static List<Object> received() {
        return received;
    }

    public static ConnectIQ.IQOpenApplicationStatus open(IQDevice device, String appId) {
        if (device != WATCH || !connected) {
            return ConnectIQ.IQOpenApplicationStatus.UNKNOWN_FAILURE;
        }
        if (!apps.contains(appId)) {
            return ConnectIQ.IQOpenApplicationStatus.APP_IS_NOT_INSTALLED;
        }
        if (appId.equals(running)) {
            return ConnectIQ.IQOpenApplicationStatus.APP_IS_ALREADY_RUNNING;
        }
        // The watch shows the launch prompt and its wearer accepts it.
        running = appId;
        return ConnectIQ.IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE;
    }

    public static ConnectIQ.IQMessageStatus receive(IQDevice device, String appId, Object message) {
        if (device != WATCH) {
            return ConnectIQ.IQMessageStatus.FAILURE_INVALID_DEVICE;
        }
        if (!connected) {
            return ConnectIQ.IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
        }
        if (!apps.contains(appId)) {
            return ConnectIQ.IQMessageStatus.FAILURE_UNKNOWN;
        }
        received.add(message);
        return ConnectIQ.IQMessageStatus.SUCCESS;
    }
}
