/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A plain Java map in insertion order; what is put can be read back. */
public class WritableNativeMap implements WritableMap {
  /**
   * Values live in this plain Java map, whereas React Native's WritableNativeMap keeps them in
   * native memory reached over JNI.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  public WritableNativeMap() {}

  private Object value(String name) {
    if (!values.containsKey(name)) {
      throw new NoSuchKeyException(name);
    }
    return values.get(name);
  }

  private Object nonNull(String name) {
    Object value = value(name);
    if (value == null) {
      throw new ClassCastException("Value for " + name + " is null");
    }
    return value;
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) nonNull(name); }
  @Override public double getDouble(String name) { return ((Number) nonNull(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) nonNull(name)).intValue(); }
  @Override public @Nullable String getString(String name) { return (String) value(name); }
  @Override public @Nullable ReadableArray getArray(String name) { return (ReadableArray) value(name); }
  @Override public @Nullable ReadableMap getMap(String name) { return (ReadableMap) value(name); }
  @Override public ReadableType getType(String name) { return ReadableType.of(value(name)); }
  @Override public Dynamic getDynamic(String name) { return new DynamicValue(value(name)); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putString(String key, @Nullable String value) { values.put(key, value); }
  @Override public void putArray(String key, @Nullable ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, @Nullable ReadableMap value) { values.put(key, value); }

  /** The values with nested maps and arrays converted too, in insertion order. */
  public HashMap<String, Object> toHashMap() {
    LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      copy.put(entry.getKey(), DynamicValue.toJava(entry.getValue()));
    }
    return copy;
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
