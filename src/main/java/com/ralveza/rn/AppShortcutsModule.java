/*
 * Bridges Android launcher shortcuts to React Native under the name AppShortcuts. setShortcutItems
 * turns a JS array of maps into dynamic shortcuts. Their launch intents carry a fixed action plus
 * id, title and optional data extras. shortcutItemFromIntent reads those extras back into a map,
 * which getInitialShortcutItem returns for the current activity's intent and the static
 * handleIntent emits as an AppShortcutItemSelected event. The static weak context reference, set
 * by each constructor call, is how handleIntent reaches the bridge without an instance.
 */
package com.ralveza.rn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppShortcutsModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "AppShortcuts";

  /**
   * getLaunchIntent writes this action and these extras, and shortcutItemFromIntent accepts only
   * intents that carry the same action.
   */
  private static final String ACTION_APP_SHORTCUT = "com.ralveza.rn.APP_SHORTCUT";
  private static final String EXTRA_SHORTCUT_ID = "xj_shortcut_id";
  private static final String EXTRA_SHORTCUT_TITLE = "xj_shortcut_title";
  private static final String EXTRA_SHORTCUT_DATA = "xj_shortcut_data";

  /**
   * Each new module instance overwrites this. Being weak, it does not keep a torn-down context
   * alive; handleIntent then finds null and drops the event.
   */
  private static WeakReference<ReactApplicationContext> reactContextRef = null;

  public AppShortcutsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContextRef = new WeakReference<>(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Replaces the dynamic shortcuts with the valid entries of items and resolves true, or resolves
   * false when there is no ShortcutManager; any exception rejects with ERR_APP_SHORTCUTS_SET. Each
   * entry needs a non-empty string id and title.
   */
  @ReactMethod
  public void setShortcutItems(ReadableArray items, Promise promise) {
    try {
      ShortcutManager shortcutManager =
          getReactApplicationContext().getSystemService(ShortcutManager.class);

      if (shortcutManager == null) {
        promise.resolve(false);
        return;
      }

      List<ShortcutInfo> shortcuts = new ArrayList<>();
      // The cap counts input positions, not accepted shortcuts. With a limit of 4 and six items
      // whose second is invalid, items 1, 3 and 4 become shortcuts and items 5 and 6 are never
      // read.
      int count = Math.min(items.size(), shortcutManager.getMaxShortcutCountPerActivity());

      for (int i = 0; i < count; i++) {
        ReadableMap item = items.getMap(i);
        if (item == null || !item.hasKey("id") || !item.hasKey("title")) {
          continue;
        }

        String id = item.getString("id");
        String title = item.getString("title");
        if (id == null || id.length() == 0 || title == null || title.length() == 0) {
          continue;
        }

        Intent intent = getLaunchIntent(id, title, item);
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getReactApplicationContext(), id)
            .setShortLabel(title)
            .setIntent(intent);

        if (item.hasKey("subtitle") && !item.isNull("subtitle")) {
          builder.setLongLabel(item.getString("subtitle"));
        }

        if (item.hasKey("disabledMessage") && !item.isNull("disabledMessage")) {
          builder.setDisabledMessage(item.getString("disabledMessage"));
        }

        // An empty or unknown drawable name gives 0, and the shortcut is then built without an
        // icon.
        if (item.hasKey("iconResourceName") && !item.isNull("iconResourceName")) {
          int iconResId = getIconResourceId(item.getString("iconResourceName"));
          if (iconResId != 0) {
            builder.setIcon(Icon.createWithResource(getReactApplicationContext(), iconResId));
          }
        }

        shortcuts.add(builder.build());
      }

      // The whole previous dynamic set is replaced, so an empty or all-invalid array leaves no
      // dynamic shortcuts.
      shortcutManager.setDynamicShortcuts(shortcuts);
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("ERR_APP_SHORTCUTS_SET", error);
    }
  }

  @ReactMethod
  public void clearShortcutItems(Promise promise) {
    try {
      ShortcutManager shortcutManager =
          getReactApplicationContext().getSystemService(ShortcutManager.class);

      if (shortcutManager == null) {
        promise.resolve(false);
        return;
      }

      shortcutManager.removeAllDynamicShortcuts();
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("ERR_APP_SHORTCUTS_CLEAR", error);
    }
  }

  /**
   * Resolves null when there is no current activity or its intent did not come from one of these
   * shortcuts.
   */
  @ReactMethod
  public void getInitialShortcutItem(Promise promise) {
    try {
      Activity activity = getCurrentActivity();
      Intent intent = activity != null ? activity.getIntent() : null;
      promise.resolve(shortcutItemFromIntent(intent));
    } catch (Exception error) {
      promise.reject("ERR_APP_SHORTCUTS_INITIAL", error);
    }
  }

  /**
   * Emits only when the intent is a shortcut intent with an id and the stored context still has an
   * active bridge instance; otherwise the intent is ignored without error.
   */
  public static void handleIntent(Intent intent) {
    ReactApplicationContext context = reactContextRef != null ? reactContextRef.get() : null;
    WritableMap payload = shortcutItemFromIntent(intent);

    if (context == null || payload == null || !context.hasActiveCatalystInstance()) {
      return;
    }

    context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("AppShortcutItemSelected", payload);
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required by NativeEventEmitter on the JS side.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required by NativeEventEmitter on the JS side.
  }

  /**
   * Starts from the package's launcher intent so the shortcut opens the app's entry point, falling
   * back to a bare intent limited to this package. The action is then overwritten with the one
   * shortcutItemFromIntent checks.
   */
  private Intent getLaunchIntent(String id, String title, ReadableMap item) {
    ReactApplicationContext context = getReactApplicationContext();
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launchIntent == null) {
      launchIntent = new Intent();
      launchIntent.setPackage(context.getPackageName());
    }

    launchIntent.setAction(ACTION_APP_SHORTCUT);
    launchIntent.putExtra(EXTRA_SHORTCUT_ID, id);
    launchIntent.putExtra(EXTRA_SHORTCUT_TITLE, title);

    if (item.hasKey("data") && !item.isNull("data")) {
      launchIntent.putExtra(EXTRA_SHORTCUT_DATA, item.getString("data"));
    }

    return launchIntent;
  }

  private int getIconResourceId(String iconResourceName) {
    if (iconResourceName == null || iconResourceName.length() == 0) {
      return 0;
    }

    return getReactApplicationContext()
        .getResources()
        .getIdentifier(iconResourceName, "drawable", getReactApplicationContext().getPackageName());
  }

  /**
   * Title and data are copied as they are, so either may be null in the map; data is null whenever
   * the item had none.
   */
  private static WritableMap shortcutItemFromIntent(Intent intent) {
    if (intent == null || !ACTION_APP_SHORTCUT.equals(intent.getAction())) {
      return null;
    }

    String id = intent.getStringExtra(EXTRA_SHORTCUT_ID);
    if (id == null) {
      return null;
    }

    WritableMap payload = Arguments.createMap();
    payload.putString("id", id);
    payload.putString("title", intent.getStringExtra(EXTRA_SHORTCUT_TITLE));
    payload.putString("data", intent.getStringExtra(EXTRA_SHORTCUT_DATA));
    return payload;
  }
}
