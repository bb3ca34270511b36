/* Stand-in for the glyphix interconnect library (com.glyphix.interconnect, served by no registry): only the
 * members RNOPPORTOSWatchModule calls. It finds the phone's glyphix service apps through the package
 * manager and talks to the one watch that host.GlyphixWatch plays. */
package com.glyphix.interconnect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.glyphix.interconnect.inter.GxConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlyphixInterconnect {
  /** The intent action of a glyphix service on the phone (the stand-in's own name). */
  public static final String SERVICE_ACTION = "com.glyphix.interconnect.SERVICE";
  private static final GlyphixInterconnect INSTANCE = new GlyphixInterconnect();
  private final Map<String, GxConnection> connections = new ConcurrentHashMap<>();

  public static GlyphixInterconnect getInstance() {
    return INSTANCE;
  }

  /** Packages of the installed apps that offer a glyphix service. */
  public List<String> queryGlyphixServicePackage(Context context) {
    List<String> packages = new ArrayList<>();
    for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(SERVICE_ACTION), 0)) {
      if (!packages.contains(info.serviceInfo.packageName)) {
        packages.add(info.serviceInfo.packageName);
      }
    }
    return packages;
  }

  public GxConnection getConnection(String servicePackage) {
    return connections.get(servicePackage);
  }

  public GxConnection createConnect(Context context, String servicePackage) {
    GxConnection connection = new GxConnection(context, servicePackage);
    connections.put(servicePackage, connection);
    return connection;
  }

  /** A disconnected connection is forgotten. */
  public void remove(String servicePackage, GxConnection connection) {
    connections.remove(servicePackage, connection);
  }
}
