/*
 * Gives React Native this app's own native modules, each built with the same application context,
 * and registers no view managers.
 */
package com.ralveza.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralveza.rn.diagnostics.XJDiagnosticsModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registers the app's own modules (RNOPPORTOSWatchPackage registers its one); no native views. */
public class AppPackage implements ReactPackage {

  /**
   * Builds a new list, in this order, on each call. MainApplication calls this only while it
   * creates its React context, so each module here is built once for that context. A module added
   * here also needs its import or package, and its constructor must accept a
   * ReactApplicationContext.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new AppShortcutsModule(reactContext));
    modules.add(new XiaomiIslandModule(reactContext));
    modules.add(new RNXiaomiConnectModule(reactContext));
    modules.add(new RNXIAOMIWatchModule(reactContext));
    modules.add(new ZhuoYiTongEnvironmentModule(reactContext));
    modules.add(new XJDiagnosticsModule(reactContext));
    modules.add(new GarminModule(reactContext));
    modules.add(new RNRONGYAOWatchModule(reactContext));
    modules.add(new RNvivoWatchModule(reactContext));
    modules.add(new WearOSConnectivityModule(reactContext));
    modules.add(new RennodorBleModule(reactContext));
    modules.add(new RNWatchMessageModule(reactContext));
    modules.add(new CountdownOverlayModule(reactContext));
    modules.add(new AndroidEdgeToEdgeModule(reactContext));
    modules.add(new BugLogModule(reactContext));
    modules.add(new SharedStorageModule(reactContext));
    modules.add(new OpenCVModule(reactContext));
    modules.add(new GifCompressorModule(reactContext));
    modules.add(new RNXJImagePickerModule(reactContext));
    modules.add(new AirwallexModule(reactContext));
    modules.add(new VIPAuthModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // There are no custom native UI components, so an empty immutable list is returned.
    return Collections.emptyList();
  }
}
