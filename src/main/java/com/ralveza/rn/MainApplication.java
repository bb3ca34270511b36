package com.ralveza.rn;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.opencv.core.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app: its React Native packages, and what it does once at start. */
public class MainApplication extends Application {
  private ReactApplicationContext reactContext;
  private List<NativeModule> nativeModules = Collections.emptyList();

  @Override
  public void onCreate() {
    super.onCreate();
    // OpenCVModule's Mat and VideoCapture need OpenCV's native library, loaded once per process.
    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
  }

  protected List<ReactPackage> getPackages() {
    return Arrays.<ReactPackage>asList(new AppPackage(), new RNOPPORTOSWatchPackage());
  }

  /** The React context and the modules of every package, created once, as React Native's host does. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(this);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(reactContext));
      }
      nativeModules = Collections.unmodifiableList(modules);
    }
    return reactContext;
  }

  public synchronized List<NativeModule> getNativeModules() {
    return nativeModules;
  }
}
