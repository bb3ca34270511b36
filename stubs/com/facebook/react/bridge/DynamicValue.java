/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

class DynamicValue implements Dynamic {
  private final Object value;

  DynamicValue(Object value) {
    this.value = value;
  }

  static Object toJava(Object value) {
    if (value instanceof WritableNativeMap) return ((WritableNativeMap) value).toHashMap();
    if (value instanceof WritableNativeArray) return ((WritableNativeArray) value).toArrayList();
    return value;
  }

  @Override public ReadableType getType() { return ReadableType.of(value); }
  @Override public boolean isNull() { return value == null; }
  @Override public String toString() { return String.valueOf(toJava(value)); }
}
