// Host stand-in: the phone's glyphix service app (package com.glyphix.service, a name of the stand-in's
// own) and the one watch linked through it, which the glyphix interconnect stand-in talks to.
// Steps: host.GlyphixWatch.message("hi") has the watch send a message; drop() and link() take the
// watch's link down and up; installApp("app","fp") puts an app on the watch; received() lists what
// reached the watch.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.glyphix.interconnect.GlyphixInterconnect;
import com.glyphix.interconnect.inter.GxDeviceLinkStatusListener;
import com.glyphix.interconnect.inter.GxInterConnectMessageListener;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class GlyphixWatch {
  public static final String SERVICE_PACKAGE = "com.glyphix.service";
  public static final String DEVICE_ID = "GX-7F3A21";
  public static final String DEVICE_NAME = "Glyphix Watch";
  public static final Set<GxDeviceLinkStatusListener> linkListeners = new CopyOnWriteArraySet<>();
  public static final Set<GxInterConnectMessageListener> messageListeners = new CopyOnWriteArraySet<>();
  /** Apps on the watch: name to signing fingerprint. */
  public static final Map<String, String> apps = new ConcurrentHashMap<>();
  /** What reached the watch, in order. */
  public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
  public static volatile boolean linked;
  public static volatile int batteryLevel;

  public static void install(Application app) {
    linkListeners.clear();
    messageListeners.clear();
    apps.clear();
    received.clear();
    linked = true;
    batteryLevel = 76;
    ComponentName service = new ComponentName(SERVICE_PACKAGE, SERVICE_PACKAGE + ".InterconnectService");
    Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(service,
        new IntentFilter(GlyphixInterconnect.SERVICE_ACTION));
  }

  public static void message(String text) {
    for (GxInterConnectMessageListener listener : linked ? messageListeners : Collections.<GxInterConnectMessageListener>emptySet()) {
      Handler.createAsync(Looper.getMainLooper()).post(() -> listener.onReceiver(text));
    }
  }

  public static void drop() {
    setLinked(false);
  }

  public static void link() {
    setLinked(true);
  }

  public static void installApp(String name, String fingerprint) {
    apps.put(name, fingerprint);
  }

  public static List<String> received() {
    synchronized (received) {
      return new ArrayList<>(received);
    }
  }

  private static void setLinked(boolean up) {
    linked = up;
    for (GxDeviceLinkStatusListener listener : linkListeners) {
      Handler.createAsync(Looper.getMainLooper()).post(() -> listener.onStatusChange(up));
    }
  }
}
