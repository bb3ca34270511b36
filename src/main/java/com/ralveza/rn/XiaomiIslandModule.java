/*
 * Bridges to React Native JavaScript a native module that reads a boolean system feature property,
 * posts a plain notification carrying a caller-supplied string extra, and checks for and posts a
 * test progress-style live-update notification. Results go back through Promises. Platform
 * features that may be absent are probed by reflection (hasClass, the SystemProperties lookup,
 * invokeIfExists), so the class still loads and runs on API levels that lack those classes or
 * builder methods. The live-update send path repeats the version, class and notifications-enabled
 * checks that isAndroidLiveUpdateSupported reports, adds a permission check, and then builds its
 * style in createProgressStyle. The context captured in the constructor is the only shared state.
 */
package com.ralveza.rn;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.reflect.Method;

public class XiaomiIslandModule extends ReactContextBaseJavaModule {
    /**
     * Kept so that every bridged method can reach system services, the package manager and the
     * app's icon resource.
     */
    private final ReactApplicationContext reactContext;

    public XiaomiIslandModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name, so renaming it breaks any caller that looks
        // it up by the old one.
        return "XiaomiIsland";
    }

    @ReactMethod
    public void isSupported(Promise promise) {
        try {
            String KEY_IS_SUPPORT_ISLAND_SYSTEM_PROPERTY = "persist.sys.feature.island";
            // isSupportIsland swallows lookup failures and returns false, so a missing property or
            // a blocked lookup resolves false instead of rejecting.
            boolean isSupport = isSupportIsland(KEY_IS_SUPPORT_ISLAND_SYSTEM_PROPERTY, false);
            promise.resolve(isSupport);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Reads a boolean system property through reflection on the hidden android.os.SystemProperties
     * class, because that class is not in the public SDK. A missing class or method, denied access
     * or a failed invocation all leave result at defaultValue.
     */
    private boolean isSupportIsland(String property, boolean defaultValue) {
        Object result = defaultValue;
        try {
            Class<?> systemPropertiesCls = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesCls.getDeclaredMethod("getBoolean", String.class, boolean.class);
            result = method.invoke(null, property, false);
        } catch (Exception e) {
            // Ignore
        }
        // If invoke produced null or anything other than a Boolean, the default is used instead,
        // so the unboxing cast on the return cannot throw.
        if (!(result instanceof Boolean)) {
            result = defaultValue;
        }
        return (Boolean) result;
    }

    @ReactMethod
    public void sendIslandNotification(String channelId, String channelName, String title, String text, String paramV2Raw, Promise promise) {
        try {
            NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating a channel whose ID already exists does not add a second channel, so this
            // can safely run on every call.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(reactContext, channelId);
            builder.setContentTitle(title)
                   .setContentText(text)
                   .setSmallIcon(reactContext.getApplicationInfo().icon);

            Notification notification = builder.build();

            // The null check guarantees that putString below has a Bundle to write into, so it
            // cannot throw a NullPointerException.
            if (notification.extras == null) {
                notification.extras = new Bundle();
            }
            // The caller's string is attached as-is, without parsing; whatever format it must
            // follow is up to the caller and to whatever reads this extra.
            notification.extras.putString("miui.focus.param", paramV2Raw);

            // A fixed ID means each call replaces the notification posted by the previous call
            // instead of adding another one.
            notificationManager.notify(10086, notification);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR_SENDING_NOTIFICATION", e.getMessage());
        }
    }

    @ReactMethod
    public void isAndroidLiveUpdateSupported(Promise promise) {
        // Never rejects. "supported" needs both API 36+ and a loadable ProgressStyle class: for
        // example, API 35 with the class present gives supported=false and
        // progressStyleClassAvailable=true. notificationsEnabled is reported on its own and does
        // not affect "supported".
        WritableMap map = new WritableNativeMap();
        boolean progressStyleAvailable = hasClass("android.app.Notification$ProgressStyle");
        map.putBoolean("supported", Build.VERSION.SDK_INT >= 36 && progressStyleAvailable);
        map.putInt("sdkInt", Build.VERSION.SDK_INT);
        map.putBoolean("progressStyleClassAvailable", progressStyleAvailable);
        map.putBoolean("notificationsEnabled", areNotificationsEnabled());
        promise.resolve(map);
    }

    @ReactMethod
    public void sendAndroidLiveUpdateTestNotification(Promise promise) {
        try {
            // The checks run in a fixed order and each rejects with its own code and returns, so
            // JavaScript learns only the first unmet requirement.
            if (Build.VERSION.SDK_INT < 36) {
                promise.reject(
                    "ANDROID_VERSION_UNSUPPORTED",
                    "Android Live Updates require Android 16 / API 36+."
                );
                return;
            }

            if (!hasClass("android.app.Notification$ProgressStyle")) {
                promise.reject(
                    "PROGRESS_STYLE_UNAVAILABLE",
                    "Notification.ProgressStyle is not available on this device."
                );
                return;
            }

            if (!areNotificationsEnabled()) {
                promise.reject(
                    "NOTIFICATIONS_DISABLED",
                    "Notifications are disabled for this app."
                );
                return;
            }

            // After the API 36 check above, the version test always holds here; it limits the
            // permission lookup to API 33+, where the runtime notification permission exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                reactContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                promise.reject(
                    "POST_NOTIFICATIONS_NOT_GRANTED",
                    "Notification permission has not been granted."
                );
                return;
            }

            NotificationManager notificationManager =
                (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "android_live_updates_test";
            String channelName = "Android Live Updates Test";
            String title = "前行到 Mackenzie Rd";
            String text = "预计 23:02 到达 · 250 m 后右转";
            String statusText = "250m";
            String subText = "实时动态测试";
            // Serves both as the notification ID and as the PendingIntent request code, so a
            // repeated post replaces the earlier notification and reuses the same PendingIntent
            // slot.
            int notificationId = 36016;

            NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Test Android 16 Live Updates notifications");
            notificationManager.createNotificationChannel(channel);

            // If the package has no launcher activity, an empty Intent is used instead; it still
            // gets the package set, so PendingIntent.getActivity always receives a non-null
            // intent.
            Intent launchIntent = reactContext.getPackageManager()
                .getLaunchIntentForPackage(reactContext.getPackageName());
            if (launchIntent == null) {
                launchIntent = new Intent();
            }
            launchIntent.setPackage(reactContext.getPackageName());
            // SINGLE_TOP together with CLEAR_TOP brings an existing activity of the app to the
            // front on tap instead of stacking a new copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_IMMUTABLE is required for apps targeting API 31+. FLAG_UPDATE_CURRENT makes a
            // matching PendingIntent with the same request code take this intent's extras.
            int pendingIntentFlags =
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contentIntent = PendingIntent.getActivity(
                reactContext,
                notificationId,
                launchIntent,
                pendingIntentFlags
            );

            // createProgressStyle throws if the ProgressStyle classes, constructors or
            // addProgressSegment are missing. That exception reaches the outer catch, which
            // rejects with ERROR_SENDING_LIVE_UPDATE.
            Notification.Builder builder = new Notification.Builder(reactContext, channelId)
                .setSmallIcon(reactContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setStyle(createProgressStyle());

            // Both setters are called by reflection, so this compiles against SDKs that lack them;
            // if a method is absent the call is skipped silently and the notification is posted
            // without that setting.
            invokeIfExists(builder, "setShortCriticalText", new Class[]{String.class}, new Object[]{statusText});
            invokeIfExists(builder, "setRequestPromotedOngoing", new Class[]{boolean.class}, new Object[]{true});

            // The action reuses contentIntent, so pressing the button opens the app exactly as
            // tapping the notification body does.
            Notification.Action action = new Notification.Action.Builder(
                Icon.createWithResource(reactContext, reactContext.getApplicationInfo().icon),
                "退出导航",
                contentIntent
            ).build();
            builder.addAction(action);

            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);

            WritableMap result = new WritableNativeMap();
            result.putBoolean("posted", true);
            // Reads promotable from the built notification by reflection. It comes back false both
            // when the method does not exist and when it reports false, and JavaScript cannot tell
            // the two cases apart.
            result.putBoolean("promotable", hasPromotableCharacteristics(notification));
            result.putInt("sdkInt", Build.VERSION.SDK_INT);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR_SENDING_LIVE_UPDATE", e.getMessage(), e);
        }
    }

    /**
     * Builds the style entirely through reflection. It uses a single segment of length 100 with
     * progress 68, so the tracker sits 68 units into that one segment. The segment colour,
     * progress, the styled-by-progress flag and the three icons are optional and skipped if
     * missing. The class lookups, the constructors and addProgressSegment are required and throw
     * to the caller. The app icon is used for the start, tracker and end positions.
     */
    private Notification.Style createProgressStyle() throws Exception {
        Class<?> progressStyleClass = Class.forName("android.app.Notification$ProgressStyle");
        Class<?> segmentClass = Class.forName("android.app.Notification$ProgressStyle$Segment");

        Object style = progressStyleClass.getDeclaredConstructor().newInstance();
        Object segment = segmentClass.getDeclaredConstructor(int.class).newInstance(100);

        invokeIfExists(segment, "setColor", new Class[]{int.class}, new Object[]{Color.rgb(35, 163, 91)});
        progressStyleClass.getMethod("addProgressSegment", segmentClass).invoke(style, segment);
        invokeIfExists(style, "setProgress", new Class[]{int.class}, new Object[]{68});
        invokeIfExists(style, "setStyledByProgress", new Class[]{boolean.class}, new Object[]{true});

        Icon icon = Icon.createWithResource(reactContext, reactContext.getApplicationInfo().icon);
        invokeIfExists(style, "setProgressStartIcon", new Class[]{Icon.class}, new Object[]{icon});
        invokeIfExists(style, "setProgressTrackerIcon", new Class[]{Icon.class}, new Object[]{icon});
        invokeIfExists(style, "setProgressEndIcon", new Class[]{Icon.class}, new Object[]{icon});

        return (Notification.Style) style;
    }

    /**
     * A ClassNotFoundException or any other Exception from the lookup counts as "class not
     * present".
     */
    private boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean areNotificationsEnabled() {
        NotificationManager notificationManager =
            (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as notifications disabled, both in the support
        // report and in the send path.
        return notificationManager != null && notificationManager.areNotificationsEnabled();
    }

    private boolean hasPromotableCharacteristics(Notification notification) {
        try {
            Object result = Notification.class.getMethod("hasPromotableCharacteristics").invoke(notification);
            return result instanceof Boolean && ((Boolean) result).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getMethod finds only public methods whose parameter types match exactly, so boolean.class
     * and Boolean.class are different lookups. Any failure, whether in lookup or invocation, is
     * swallowed, so callers get no signal that a setter was skipped.
     */
    private void invokeIfExists(Object target, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (Exception ignored) {
        }
    }
}
