/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableArray extends ReadableArray {
  void pushBoolean(boolean value);

  void pushString(@Nullable String value);

  void pushMap(@Nullable ReadableMap map);
}
