/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
  @Override
  public void initialize() {}

  /** As in React Native, tearing a module down reaches the older onCatalystInstanceDestroy hook. */
  @Override
  public void invalidate() {
    onCatalystInstanceDestroy();
  }

  public void onCatalystInstanceDestroy() {}
}
