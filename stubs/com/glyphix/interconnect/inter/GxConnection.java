/* Stand-in for the glyphix interconnect library (see GlyphixInterconnect): one connection to a glyphix
 * service app on the phone, reaching the watch that host.GlyphixWatch plays. Answers come on the main
 * thread, as the service's do, as asynchronous messages (a pending UI frame does not hold them back). */
package com.glyphix.interconnect.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.glyphix.interconnect.GlyphixInterconnect;

import host.GlyphixWatch;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class GxConnection {
  /** A file goes to the watch in this many parts, each reported as progress. */
  private static final int PARTS = 4;
  private final Context context;
  private final String servicePackage;
  private volatile boolean connected;
  private GxDeviceLinkStatusListener linkListener;
  private GxInterConnectMessageListener messageListener;

  public GxConnection(Context context, String servicePackage) {
    this.context = context;
    this.servicePackage = servicePackage;
  }

  public void connect(String token, String sessionKey, ConnectionCallback callback) {
    post(() -> {
      if (!GlyphixInterconnect.getInstance().queryGlyphixServicePackage(context).contains(servicePackage)) {
        callback.onFail("No glyphix service in " + servicePackage);
      } else if (token == null || token.isEmpty() || sessionKey == null || sessionKey.isEmpty()) {
        callback.onFail("A token and a session key are needed");
      } else {
        connected = true;
        callback.onSuccess();
      }
    });
  }

  public void disconnect() {
    connected = false;
    GlyphixWatch.linkListeners.remove(linkListener);
    GlyphixWatch.messageListeners.remove(messageListener);
    GlyphixInterconnect.getInstance().remove(servicePackage, this);
  }

  public void subscribeDeviceLinkStatus(GxDeviceLinkStatusListener listener) {
    post(() -> {
      if (!connected) {
        listener.onFailure(json("code", 1, "message", "Not connected to the glyphix service"));
        return;
      }
      linkListener = listener;
      GlyphixWatch.linkListeners.add(listener);
      listener.onStatusChange(GlyphixWatch.linked);
    });
  }

  public void getDeviceInfo(GxInterConnectListener listener) {
    post(() -> {
      if (ready(listener)) {
        listener.onSuccess(json("deviceId", GlyphixWatch.DEVICE_ID, "deviceName", GlyphixWatch.DEVICE_NAME,
            "batteryLevel", GlyphixWatch.batteryLevel));
      }
    });
  }

  public void isWearAppInstalled(String fingerprint, GxInterConnectListener listener) {
    post(() -> {
      if (ready(listener)) {
        listener.onSuccess(json("fingerprint", fingerprint, "installed", GlyphixWatch.apps.containsValue(fingerprint)));
      }
    });
  }

  public void launchApp(String appName, GxInterConnectListener listener) {
    post(() -> {
      if (!ready(listener)) {
        return;
      }
      if (!GlyphixWatch.apps.containsKey(appName)) {
        listener.onFailure(json("code", 3, "message", "No app " + appName + " on the watch"));
        return;
      }
      GlyphixWatch.received.add("launch " + appName);
      listener.onSuccess(json("appName", appName, "launched", true));
    });
  }

  public void sendMessage(String message, GxInterConnectListener listener) {
    post(() -> {
      if (ready(listener)) {
        GlyphixWatch.received.add("message " + message);
        listener.onSuccess(json("sent", message.length()));
      }
    });
  }

  public void subscribeMessage(GxInterConnectMessageListener listener) {
    post(() -> {
      if (!connected) {
        listener.onFailure("Not connected to the glyphix service");
        return;
      }
      messageListener = listener;
      GlyphixWatch.messageListeners.add(listener);
      listener.onSuccess();
    });
  }

  /** Reads the file and hands it to the watch in parts; a dropped link fails the transfer. */
  public void sendFile(String path, GxInterConnectListener listener) {
    post(() -> {
      if (!ready(listener)) {
        return;
      }
      File file = new File(path);
      byte[] data;
      try {
        data = Files.readAllBytes(file.toPath());
      } catch (IOException e) {
        listener.onFailure(json("code", 4, "message", "Cannot read " + path));
        return;
      }
      sendPart(file.getName(), data, 1, listener);
    });
  }

  private void sendPart(String name, byte[] data, int part, GxInterConnectListener listener) {
    Handler.createAsync(Looper.getMainLooper()).postDelayed(() -> {
      if (!ready(listener)) {
        return;
      }
      int sent = (int) ((long) data.length * part / PARTS);
      listener.onProgress(json("fileName", name, "sent", sent, "total", data.length, "progress", 100 * part / PARTS));
      if (part < PARTS) {
        sendPart(name, data, part + 1, listener);
      } else {
        GlyphixWatch.received.add("file " + name + " " + data.length);
        listener.onSuccess(json("fileName", name, "size", data.length));
      }
    }, 20);
  }

  private boolean ready(GxInterConnectListener listener) {
    if (!connected) {
      listener.onFailure(json("code", 1, "message", "Not connected to the glyphix service"));
    } else if (!GlyphixWatch.linked) {
      listener.onFailure(json("code", 2, "message", "The watch is not linked"));
    } else {
      return true;
    }
    return false;
  }

  private static void post(Runnable task) {
    Handler.createAsync(Looper.getMainLooper()).post(task);
  }

  private static JSONObject json(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return new JSONObject(map);
  }
}
