/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** Getters throw NoSuchKeyException for a missing key; getString/getMap/getArray of null give null. */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  @Nullable String getString(String name);

  @Nullable ReadableArray getArray(String name);

  @Nullable ReadableMap getMap(String name);

  Dynamic getDynamic(String name);

  ReadableType getType(String name);

  ReadableMapKeySetIterator keySetIterator();
}
