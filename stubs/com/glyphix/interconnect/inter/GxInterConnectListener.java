/* Stand-in for the glyphix interconnect library (see GlyphixInterconnect). */
package com.glyphix.interconnect.inter;

import org.json.JSONObject;

public interface GxInterConnectListener {
  void onSuccess(JSONObject json);

  void onFailure(JSONObject json);

  /** Only file sending reports progress. */
  default void onProgress(JSONObject progress) {
  }
}
