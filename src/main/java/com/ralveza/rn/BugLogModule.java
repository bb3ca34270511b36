/*
 * Exposes one BugLog bridge method that starts Tencent Bugly crash reporting with the application
 * context and APP_ID. JavaScript must call BugLogInit, because constructing the module does not
 * initialize reporting.
 */
package com.ralveza.rn;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.bugly.crashreport.CrashReport;

public class BugLogModule extends ReactContextBaseJavaModule {

  private static final String APP_ID = "YOUR_BUGLY_APP_ID";

  public BugLogModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void BugLogInit() {
    Context appContext = getReactApplicationContext().getApplicationContext();
    CrashReport.initCrashReport(appContext, APP_ID, false);
  }

  @Override
  public String getName() {
    return "BugLog";
  }
}
