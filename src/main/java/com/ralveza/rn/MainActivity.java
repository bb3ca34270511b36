/*
 * Forwards the activity's resume, pause, destroy, results and new intents to the single React
 * context that MainApplication creates on first use.
 */
package com.ralveza.rn;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.facebook.react.bridge.ReactApplicationContext;

/** The launcher activity; it hands its lifecycle, results and new intents to the React context. */
public class MainActivity extends ComponentActivity {
  private ReactApplicationContext reactContext() {
    return ((MainApplication) getApplication()).getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The call is made only for its side effect: the first call makes MainApplication build the
    // React context and every native module.
    reactContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    reactContext().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Another activity may have become the React context's current activity in the meantime, so
    // only the current one ends the host.
    if (reactContext().getCurrentActivity() == this) {
      reactContext().onHostDestroy();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Updates getIntent() so that later reads see this intent and not the launching one, before
    // the intent goes to React and to shortcut handling.
    setIntent(intent);
    reactContext().onNewIntent(this, intent);
    AppShortcutsModule.handleIntent(intent);
  }
}
