/*
 * Renders the home-screen widget from a JSON snapshot kept in shared preferences: onUpdate hands
 * each widget id to updateAppWidget, which parses the stored "appData" string, picks the challenge
 * view or the empty view by whether a "name" key exists, and pushes the result to the
 * AppWidgetManager. Tapping anywhere on the widget opens MainActivity.
 */
package com.ralveza.rn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen widget to display challenge progress.
 */
public class ChallengeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array updates nothing; each id gets its own freshly built RemoteViews.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Widget first added
    }

    @Override
    public void onDisabled(Context context) {
        // Last widget removed
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            // A missing entry falls back to "{}", which has no "name" key and so shows the empty
            // state instead of failing.
            String appDataStr = prefs.getString("appData", "{}");
            JSONObject appData = new JSONObject(appDataStr);

            // RemoteViews starts from the layout on every update, so each branch sets the
            // visibility of every view it touches rather than relying on what the previous update
            // left.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.challenge_widget);

            boolean hasChallenge = appData.has("name");

            if (hasChallenge) {
                // Show challenge info
                views.setViewVisibility(R.id.widget_empty_text, View.GONE);
                views.setViewVisibility(R.id.widget_name, View.VISIBLE);
                views.setViewVisibility(R.id.progress_text_container, View.VISIBLE);
                views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
                views.setViewVisibility(R.id.widget_percent, View.VISIBLE);
                views.setViewVisibility(R.id.widget_days_left, View.VISIBLE);

                // The fallback label applies only when the value under "name" is not a usable
                // string, since the key is known to exist here.
                String name = appData.optString("name", "Challenge");
                double currentValue = appData.optDouble("currentValue", 0);
                double targetValue = appData.optDouble("targetValue", 100);
                int progress = appData.optInt("progress", 0);
                int daysLeft = appData.optInt("daysLeft", 0);

                views.setTextViewText(R.id.widget_name, name);
                // The casts truncate toward zero: a currentValue of 12.7 with a targetValue of 100
                // shows "12" and "/ 100".
                views.setTextViewText(R.id.widget_current_value, String.valueOf((int)currentValue));
                views.setTextViewText(R.id.widget_target_value, "/ " + (int)targetValue);
                // The bar's maximum is fixed at 100, so "progress" is read as a percentage: 45
                // fills the bar to 45 of 100 and shows "45%".
                views.setProgressBar(R.id.widget_progress_bar, 100, progress, false);
                views.setTextViewText(R.id.widget_percent, progress + "%");

                // Zero or a negative count shows the fixed last-day label instead of a number.
                if (daysLeft > 0) {
                    views.setTextViewText(R.id.widget_days_left, "剩余" + daysLeft + "天");
                } else {
                    views.setTextViewText(R.id.widget_days_left, "最后一天");
                }
            } else {
                // Show empty state
                views.setViewVisibility(R.id.widget_name, View.GONE);
                views.setViewVisibility(R.id.progress_text_container, View.GONE);
                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                views.setViewVisibility(R.id.widget_percent, View.GONE);
                views.setViewVisibility(R.id.widget_days_left, View.GONE);
                views.setViewVisibility(R.id.widget_empty_text, View.VISIBLE);
            }

            // Click to open app
            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent;
            // FLAG_IMMUTABLE is required by newer Android versions when targeting them.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (JSONException e) {
            // Unparseable stored JSON skips the call to updateAppWidget, so the widget keeps
            // whatever it last showed.
            e.printStackTrace();
        }
    }
}
