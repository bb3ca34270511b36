/*
 * Lets JavaScript switch the current activity's window to edge-to-edge drawing and back. open
 * snapshots the window's bar colors, visibility flags, bar behavior and contrast settings, then
 * enables edge-to-edge. close restores that snapshot. Both methods run their window work on the UI
 * thread and share the isOpen flag and the saved state, so a close undoes the first open that
 * preceded it.
 */
package com.ralveza.rn;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AndroidEdgeToEdgeModule extends ReactContextBaseJavaModule {
    /**
     * True from an open until the next close; it keeps later opens from replacing the saved state.
     */
    private boolean isOpen = false;
    /**
     * Window settings from before the first open; null when nothing is open.
     */
    private WindowState previousWindowState;

    public AndroidEdgeToEdgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void open(final Promise promise) {
        final Activity activity = getCurrentActivity();
        // Without an activity the promise resolves false and no state changes.
        if (activity == null) {
            promise.resolve(false);
            return;
        }
        // Window changes must happen on the UI thread; the two fields are read and written only
        // inside these runnables, so updates happen one after another on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = activity.getWindow();
                    // The snapshot is taken only on the first open; a second open would otherwise
                    // save the edge-to-edge settings and close could not undo them.
                    if (!isOpen) {
                        previousWindowState = WindowState.capture(window);
                    }
                    isOpen = true;
                    // ComponentActivity gets the AndroidX EdgeToEdge helper; other activities get
                    // the manual fallback.
                    if (activity instanceof ComponentActivity) {
                        EdgeToEdge.enable((ComponentActivity) activity);
                    } else {
                        applyFallbackEdgeToEdge(window);
                    }
                    promise.resolve(true);
                } catch (Exception e) {
                    promise.reject("ERR_ANDROID_EDGE_TO_EDGE_OPEN", e);
                }
            }
        });
    }

    @ReactMethod
    public void close(final Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.resolve(false);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = activity.getWindow();
                    // With no saved state, for example when close runs without an open, the window
                    // only goes back to fitting the system bars.
                    if (previousWindowState != null) {
                        previousWindowState.restore(window);
                    } else {
                        WindowCompat.setDecorFitsSystemWindows(window, true);
                    }
                    // Clearing both fields makes the next open take a fresh snapshot.
                    isOpen = false;
                    previousWindowState = null;
                    promise.resolve(true);
                } catch (Exception e) {
                    promise.reject("ERR_ANDROID_EDGE_TO_EDGE_CLOSE", e);
                }
            }
        });
    }

    private void applyFallbackEdgeToEdge(Window window) {
        // Content is laid out behind the system bars, and both bars become transparent so it shows
        // through.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AndroidEdgeToEdge";
    }

    /**
     * Immutable snapshot of the window settings that open changes, so close can put them back.
     */
    private static class WindowState {
        private final int statusBarColor;
        private final int navigationBarColor;
        private final int systemUiVisibility;
        private final int systemBarsBehavior;
        private final boolean statusBarContrastEnforced;
        private final boolean navigationBarContrastEnforced;

        private WindowState(
                int statusBarColor,
                int navigationBarColor,
                int systemUiVisibility,
                int systemBarsBehavior,
                boolean statusBarContrastEnforced,
                boolean navigationBarContrastEnforced
        ) {
            this.statusBarColor = statusBarColor;
            this.navigationBarColor = navigationBarColor;
            this.systemUiVisibility = systemUiVisibility;
            this.systemBarsBehavior = systemBarsBehavior;
            this.statusBarContrastEnforced = statusBarContrastEnforced;
            this.navigationBarContrastEnforced = navigationBarContrastEnforced;
        }

        private static WindowState capture(Window window) {
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
                    window,
                    decorView
            );
            // Below Android Q the contrast flags are recorded as false, and the bar behavior is 0
            // when no insets controller is available.
            return new WindowState(
                    window.getStatusBarColor(),
                    window.getNavigationBarColor(),
                    decorView.getSystemUiVisibility(),
                    insetsController != null ? insetsController.getSystemBarsBehavior() : 0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && window.isStatusBarContrastEnforced(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && window.isNavigationBarContrastEnforced()
            );
        }

        private void restore(Window window) {
            View decorView = window.getDecorView();
            // Fitting system windows is turned back on before the saved colors and flags are
            // applied.
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(navigationBarColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(statusBarContrastEnforced);
                window.setNavigationBarContrastEnforced(navigationBarContrastEnforced);
            }
            // Light-bar flags set while edge-to-edge was on are kept, and every other flag comes
            // from the snapshot.
            decorView.setSystemUiVisibility(mergeSystemUiVisibilityWithoutAppearanceFlags(
                    decorView.getSystemUiVisibility(),
                    systemUiVisibility
            ));
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
                    window,
                    decorView
            );
            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(systemBarsBehavior);
            }
        }

        // Keeps the current light-bar appearance flags and takes all other flags from the saved state.
        private int mergeSystemUiVisibilityWithoutAppearanceFlags(int currentFlags, int savedFlags) {
            // Example: with current 0x2000 and saved 0x0510, the mask is 0x2010, giving 0x2000 |
            // 0x0500 = 0x2500.
            int appearanceMask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            return (currentFlags & appearanceMask) | (savedFlags & ~appearanceMask);
        }
    }
}
