package com.ralveza.rn;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Hands the challenge data to the home-screen widgets: JS stores its JSON under "appData" in the
 * "DATA" preferences, which ChallengeWidget and ChallengeMediumWidget read, and both are redrawn.
 */
public class SharedStorageModule extends ReactContextBaseJavaModule {

  public SharedStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "SharedStorage";
  }

  @ReactMethod
  public void set(String json) {
    Context context = getReactApplicationContext().getApplicationContext();
    context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("appData", json).commit();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (int id : manager.getAppWidgetIds(new ComponentName(context, ChallengeWidget.class))) {
      ChallengeWidget.updateAppWidget(context, manager, id);
    }
    for (int id : manager.getAppWidgetIds(new ComponentName(context, ChallengeMediumWidget.class))) {
      ChallengeMediumWidget.updateAppWidget(context, manager, id);
    }
  }
}
