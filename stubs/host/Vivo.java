// Host stand-in: the vivo Health app (com.vivo.health) and the one watch paired in it, which has the
// watch app com.ralveza.vivo.watch installed. The device RPC stand-in talks to it.
// Steps: host.Vivo.request("ACTION_DEVICE_BUSINESS_DATA","x") has the watch send a request to the
// registered data receiver and prints the app's answer; notify("x") sends a notification;
// received() lists the business data that reached the watch app.
package host;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.health.deviceRpcSdk.data.Notification;
import com.vivo.health.deviceRpcSdk.data.Request;
import com.vivo.health.deviceRpcSdk.data.Response;
import com.vivo.health.deviceRpcSdk.service.IDataReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Vivo {
    private static final String COMPANION = "com.vivo.health";
    private static final String WATCH_APP = "com.ralveza.vivo.watch";
    public static volatile IDataReceiver receiver;
    private static final Map<Integer, Response> answers = new ConcurrentHashMap<>();
    private static final List<String> received = new ArrayList<>();
    private static volatile boolean bound;
    private static String foreground;

    public static void install(Application app) {
        receiver = null;
        answers.clear();
        received.clear();
        bound = false;
        foreground = null;
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static JSONObject request(String action, String data) throws JSONException {
        Request request = new Request.Builder().action(action).pkgName(WATCH_APP).data(data).build();
        if (receiver != null) {
            receiver.onReceiveRequest(request);
        }
        Response answer = answers.remove(request.getId());
        return answer == null ? null : new JSONObject(answer.toString());
    }

    public static void notify(String data) {
        if (receiver != null) {
            receiver.onReceiveNotification(new Notification(data));
        }
    }

    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** vivo Health accepts an app once it is installed itself and the app brings a key. */
    public static String bind(Context context, String appKey) {
        try {
            context.getPackageManager().getPackageInfo(COMPANION, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "vivo Health is not installed";
        }
        if (appKey == null || appKey.isEmpty()) {
            return "app key missing";
        }
        bound = true;
        return null;
    }

    public static void answer(Response response) {
        answers.put(response.getRequestId(), response);
    }

    /** vivo Health passes the request to the watch and returns the watch's answer. */
    public static synchronized Response call(Request request) throws JSONException {
        if (!bound) {
            throw new IllegalStateException("DeviceRpcManager is not initialized");
        }
        if (!COMPANION.equals(request.getPkgName())) {
            throw new IllegalArgumentException("no service in " + request.getPkgName());
        }
        switch (request.getAction()) {
            case "ACTION_DEVICE_INFO":
                return new Response(request.getId(), 0, new JSONObject().put("name", "vivo WATCH 3")
                        .put("foreground", foreground).toString());
            case "ACTION_DEVICE_BUSINESS_DATA":
                received.add(request.getData());
                return new Response(request.getId(), 0, null);
            case "action_pull_up_watch":
                JSONObject target = new JSONObject(request.getData());
                if (!WATCH_APP.equals(target.optString("package"))) {
                    return new Response(request.getId(), 1, "app not installed");
                }
                foreground = WATCH_APP + "/" + target.optString("router");
                return new Response(request.getId(), 0, foreground);
            default:
                return new Response(request.getId(), -1, "unknown action " + request.getAction());
        }
    }
}
