// Host stand-in: Google Play services on this phone (package com.google.android.gms) and the one
// paired Wear OS watch behind its Wearable data layer (com.google.android.gms.wearable.PairedWatch).
// install pairs the watch (its app advertising "xunji_wear_debug_app") and installs Play services.
// Steps: host.WearOSWatch.playServices(false) removes Play services; connect(false) unpairs the watch;
// send("/path","text") has the watch send a message, which Play services delivers to the service
// that the manifest declares for MESSAGE_RECEIVED; received() lists what reached the watch.
package host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedWatch;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WearOSWatch {
    private static final String GMS = "com.google.android.gms";
    private static Application app;

    public static void install(Application application) {
        app = application;
        PairedWatch.pair("xunji_wear_debug_app");
        playServices(true);
    }

    public static void playServices(boolean installed) {
        if (!installed) {
            Shadows.shadowOf(app.getPackageManager()).removePackage(GMS);
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = GMS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GMS;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static void connect(boolean paired) {
        PairedWatch.connected = paired;
    }

    public static List<String> received() {
        return new ArrayList<>(PairedWatch.received);
    }

    /** Returns how many listener services took the message (none without Play services or pairing). */
    public static int send(String path, String text) throws Exception {
        if (!PairedWatch.connected || !isInstalled()) return 0;
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED",
                Uri.parse("wear://" + PairedWatch.WATCH.getId() + path)).setPackage(app.getPackageName());
        MessageEvent event = new MessageEvent() {
            @Override public String getPath() { return path; }

            @Override public String getSourceNodeId() { return PairedWatch.WATCH.getId(); }

            @Override public byte[] getData() { return text.getBytes(StandardCharsets.UTF_8); }
        };
        int started = 0;
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent, 0)) {
            Class<? extends WearableListenerService> type =
                    Class.forName(found.serviceInfo.name).asSubclass(WearableListenerService.class);
            ServiceController<? extends WearableListenerService> service =
                    Robolectric.buildService(type, intent).create().bind();
            service.get().onMessageReceived(event);
            service.unbind().destroy();
            started++;
        }
        return started;
    }

    private static boolean isInstalled() {
        try {
            app.getPackageManager().getPackageInfo(GMS, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
