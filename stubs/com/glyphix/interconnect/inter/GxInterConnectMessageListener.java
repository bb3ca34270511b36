/* Stand-in for the glyphix interconnect library (see GlyphixInterconnect). */
package com.glyphix.interconnect.inter;

public interface GxInterConnectMessageListener {
  void onSuccess();

  void onFailure(String errorMessage);

  /** A message from the watch. */
  void onReceiver(String message);
}
