// Host stand-in: Honor Health (com.hihonor.health) with its WearKit service, and the one watch bonded
// in it, which has the peer app com.xunji.rwatch.app installed (signed with the fingerprint that
// RNRONGYAOWatchModule gives). The WearKit stand-in talks to it.
// Steps: host.Honor.text("hi") and file("plan.json","{...}") have the watch app send text or a file to
// the registered receivers; connect(false) takes the watch out of reach; answer(false) has the user
// cancel the next permission prompt; received() lists what reached the watch app.
package host;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.hihonor.mcs.fitness.wear.api.connect.ServiceConnectionListener;
import com.hihonor.mcs.fitness.wear.api.device.Device;
import com.hihonor.mcs.fitness.wear.api.p2p.Message;
import com.hihonor.mcs.fitness.wear.api.p2p.Receiver;
import com.hihonor.mcs.fitness.wear.task.Task;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Honor {
    public static final String COMPANION = "com.hihonor.health";
    /** Result codes: peer app not installed, peer app up (a ping starts it), message refused, message delivered. */
    public static final int NOT_INSTALLED = 200, RUNNING = 202, REFUSED = 206, SENT = 207;
    private static final String PEER = "com.xunji.rwatch.app";
    public static final Device WATCH = new Device();
    /** Apps on the watch: package name to signing fingerprint. */
    public static final Map<String, String> apps = new HashMap<>();
    public static final Set<String> granted = new HashSet<>();
    public static final List<ServiceConnectionListener> connections = new ArrayList<>();
    public static final Map<Receiver, Context> receivers = new LinkedHashMap<>();
    private static final List<String> received = new ArrayList<>();
    public static boolean connected;
    public static boolean allow;

    public static void install(Application app) {
        apps.clear();
        apps.put(PEER, PEER + "_BEUKctL56SNipz4CgWjNVgPGw3GC/Z5hXbP7ijTBRKoQZkHYtNHaNPA+ihagkC0ewbUSyg3fdSdiP/H0EjjhHjE=");
        granted.clear();
        connections.clear();
        receivers.clear();
        received.clear();
        connected = true;
        allow = true;
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static void connect(boolean inReach) {
        connected = inReach;
    }

    public static void answer(boolean allowed) {
        allow = allowed;
    }

    public static void text(String text) {
        Message message = new Message.Builder().setPayload(text.getBytes(StandardCharsets.UTF_8)).setMessageType(1).build();
        for (Receiver receiver : connected ? receivers.keySet() : Collections.<Receiver>emptySet()) {
            Task.post(() -> receiver.onReceive(message));
        }
    }

    /** Honor Health stores the incoming file in each receiving app's files and hands it on. */
    public static void file(String name, String content) throws IOException {
        for (Map.Entry<Receiver, Context> r : connected ? receivers.entrySet() : Collections.<Receiver, Context>emptyMap().entrySet()) {
            File file = new File(r.getValue().getFilesDir(), "wearkit/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            Message message = new Message.Builder().setPayload(file).setMessageType(2).build();
            Task.post(() -> r.getKey().onReceive(message));
        }
    }

    public static List<String> received() {
        return received;
    }

    public static int ping(String pkgName) {
        if (!apps.containsKey(pkgName)) {
            return NOT_INSTALLED;
        }
        return RUNNING;
    }

    public static int receive(String pkgName, String fingerPrint, byte[] data) {
        if (!apps.containsKey(pkgName)) {
            return NOT_INSTALLED;
        }
        if (!apps.get(pkgName).equals(fingerPrint)) {
            return REFUSED;
        }
        received.add(new String(data, StandardCharsets.UTF_8));
        return SENT;
    }
}
