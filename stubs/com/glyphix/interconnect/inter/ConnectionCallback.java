/* Stand-in for the glyphix interconnect library (see GlyphixInterconnect). */
package com.glyphix.interconnect.inter;

public interface ConnectionCallback {
  void onSuccess();

  void onFail(String errorMessage);
}
