/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
