/* Stand-in for React Native's bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

/**
 * Wraps the Application. The host (the start) drives it with React Native's own names: onHostResume,
 * onHostPause, onHostDestroy, onActivityResult, onNewIntent; and receives what JS modules are sent
 * through setJSEventListener (the JS side being up is what hasActiveCatalystInstance reports).
 */
public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private volatile @Nullable WeakReference<Activity> currentActivity;
  private volatile @Nullable BiConsumer<String, Object> jsEventListener;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJSEventListener(@Nullable BiConsumer<String, Object> listener) {
    jsEventListener = listener;
  }

  public boolean hasActiveCatalystInstance() {
    // Here this only reports whether a JS event listener has been set, while in React Native it
    // reports whether the bridge's Catalyst instance is alive.
    return jsEventListener != null;
  }

  /** Every JS module call is an event (the first argument its name, the second its data). */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Unlike React Native, where a JS module call crosses the bridge to the JavaScript runtime,
    // this proxy hands each call to the listener from setJSEventListener. When no listener is set,
    // the call is dropped with only a warning.
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          String name = args != null && args.length > 0 ? String.valueOf(args[0]) : method.getName();
          Object data = args != null && args.length > 1 ? args[1] : null;
          BiConsumer<String, Object> listener = jsEventListener;
          if (listener != null) {
            listener.accept(name, data);
          } else {
            Log.w("ReactContext", "No JS side for " + name);
          }
          return null;
        });
  }

  public @Nullable Activity getCurrentActivity() {
    WeakReference<Activity> ref = currentActivity;
    return ref == null ? null : ref.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(@Nullable Activity activity) {
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(@Nullable Activity activity, Intent intent) {
    if (activity != null) {
      currentActivity = new WeakReference<>(activity);
    }
    for (ActivityEventListener listener : activityListeners) {
      listener.onNewIntent(intent);
    }
  }
}
