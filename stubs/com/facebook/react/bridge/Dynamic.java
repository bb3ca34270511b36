/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

/** A value of any JS type; toString gives its text. */
public interface Dynamic {
  ReadableType getType();

  boolean isNull();
}
