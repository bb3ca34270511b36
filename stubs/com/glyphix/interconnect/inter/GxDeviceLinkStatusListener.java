/* Stand-in for the glyphix interconnect library (see GlyphixInterconnect). */
package com.glyphix.interconnect.inter;

import org.json.JSONObject;

public interface GxDeviceLinkStatusListener {
  void onStatusChange(boolean isConnected);

  void onFailure(JSONObject json);
}
