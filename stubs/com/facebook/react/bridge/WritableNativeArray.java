/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A plain Java list; what is pushed can be read back. */
public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public WritableNativeArray() {}

  private Object nonNull(int index) {
    Object value = values.get(index);
    if (value == null) {
      throw new ClassCastException("Value at " + index + " is null");
    }
    return value;
  }

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) nonNull(index); }
  @Override public double getDouble(int index) { return ((Number) nonNull(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) nonNull(index)).intValue(); }
  @Override public @Nullable String getString(int index) { return (String) values.get(index); }
  @Override public @Nullable ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
  @Override public @Nullable ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
  @Override public Dynamic getDynamic(int index) { return new DynamicValue(values.get(index)); }

  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushString(@Nullable String value) { values.add(value); }
  @Override public void pushMap(@Nullable ReadableMap map) { values.add(map); }

  /** Adds any JS value (null, Boolean, Number, String, ReadableMap, ReadableArray). */
  public void pushValue(@Nullable Object value) { values.add(value); }

  /** The values with nested maps and arrays converted too. */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>();
    for (Object value : values) {
      copy.add(DynamicValue.toJava(value));
    }
    return copy;
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
