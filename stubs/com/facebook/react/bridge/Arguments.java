/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }
}
