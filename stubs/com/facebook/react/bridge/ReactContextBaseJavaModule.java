/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  protected final @Nullable Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }
}
