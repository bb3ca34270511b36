/*
 * Renders a home-screen widget listing up to three challenges read from the appData JSON string in
 * the DATA shared preferences. onUpdate calls updateAppWidget for each widget id. That method
 * builds one RemoteViews tree, makes a tap open MainActivity, then either shows the empty text or
 * fills the fixed slots item1 to item3 through updateSlot. Slot views are found by name at
 * runtime, so layout ids must follow the itemN_ naming. Each slot's ring image is a bitmap drawn
 * by drawCircularProgress.
 */
package com.ralveza.rn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中尺寸 Challenge 小组件 - 支持显示3个挑战
 */
public class ChallengeMediumWidget extends AppWidgetProvider {

  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Load JSON data from SharedPreferences
    String jsonData;
    try {
      SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
      jsonData = prefs.getString("appData", "{}");
      
      JSONObject data = new JSONObject(jsonData);
      
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.challenge_widget_medium);

      // Click to open app
      Intent intent = new Intent(context, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT makes every widget instance share one
      // PendingIntent. FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

      JSONArray challenges = data.optJSONArray("challenges");
      
      // Fall back to treating the data itself as a single challenge
      if ((challenges == null || challenges.length() == 0) && data.has("id")) {
        challenges = new JSONArray();
        challenges.put(data);
      }

      // This covers both a missing or empty challenges array and top-level data with no id, such
      // as the default "{}".
      if (challenges == null || challenges.length() == 0) {
        views.setViewVisibility(R.id.items_container, View.GONE);
        views.setViewVisibility(R.id.widget_empty_text, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        return;
      }

      views.setViewVisibility(R.id.widget_empty_text, View.GONE);
      views.setViewVisibility(R.id.items_container, View.VISIBLE);

      // Display up to 3 challenges
      int count = Math.min(challenges.length(), 3);
      
      // All three slots are visited so that slots left over from an earlier update are hidden. For
      // example, two challenges show slots 1 and 2 plus divider1, and hide slot 3 and divider2.
      for (int i = 0; i < 3; i++) {
        int itemNum = i + 1;
        int containerId = getResId(context, "item" + itemNum + "_container");
        
        if (i < count) {
          JSONObject challenge = challenges.getJSONObject(i);
          updateSlot(context, views, itemNum, challenge);
          views.setViewVisibility(containerId, View.VISIBLE);
          if (i == 1) views.setViewVisibility(getResId(context, "divider1"), View.VISIBLE);
          else if (i == 2) views.setViewVisibility(getResId(context, "divider2"), View.VISIBLE);
        } else {
          views.setViewVisibility(containerId, View.GONE);
          if (i == 1) views.setViewVisibility(getResId(context, "divider1"), View.GONE);
          if (i == 2) views.setViewVisibility(getResId(context, "divider2"), View.GONE);
        }
      }

      appWidgetManager.updateAppWidget(appWidgetId, views);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private static void updateSlot(Context context, RemoteViews views, int num, JSONObject challenge) {
    String prefix = "item" + num + "_";
    
    // Each field falls back to a default when absent, so a partial challenge object still renders.
    String name = challenge.optString("name", "Challenge");
    double currentValue = challenge.optDouble("currentValue", 0);
    double targetValue = challenge.optDouble("targetValue", 100);
    int progress = challenge.optInt("progress", 0);
    int daysLeft = challenge.optInt("daysLeft", 0);
    String metricType = challenge.optString("metricType", "");

    // Name
    int nameId = getResId(context, prefix + "name");
    views.setTextViewText(nameId, name);

    // Progress percentage
    int progressId = getResId(context, prefix + "percent");
    // The percentage is taken from the data as given, not computed from currentValue and
    // targetValue.
    views.setTextViewText(progressId, progress + "%");

    // Progress value
    int valueId = getResId(context, prefix + "value");
    String unit = getUnitText(metricType);
    // The casts truncate, so a currentValue of 12.7 with a targetValue of 100 and metricType
    // max_weight shows "12 / 100 kg".
    views.setTextViewText(valueId, (int)currentValue + " / " + (int)targetValue + " " + unit);

    // Days left
    int daysId = getResId(context, prefix + "days");
    // Zero or negative daysLeft both show the ends-today text.
    String daysText = daysLeft > 0 ? "剩" + daysLeft + "天" : "今天结束";
    views.setTextViewText(daysId, daysText);

    // Circular progress bar
    int imgId = getResId(context, prefix + "progress_img");
    Bitmap progressBitmap = drawCircularProgress(progress);
    views.setImageViewBitmap(imgId, progressBitmap);
  }

  private static int getResId(Context context, String name) {
    // getIdentifier returns 0 when the name has no match in this package.
    return context.getResources().getIdentifier(name, "id", context.getPackageName());
  }

  /**
   * Unrecognised or empty metric types fall back to the count unit.
   */
  private static String getUnitText(String metricType) {
    switch (metricType) {
      case "total_volume":
      case "max_weight":
      case "action_volume":
        return "kg";
      case "time":
        return "min";
      case "sets_above_weight":
      case "total_sets":
      case "action_sets":
        return "组";
      case "calories":
        return "kcal";
      case "distance":
        return "km";
      case "streak_days":
        return "天";
      default:
        return "次";
    }
  }

  /**
   * Draws on a 150-pixel square. The arc rectangle is inset 12 pixels, the same as the stroke
   * width, so the rounded 12-pixel stroke stays inside the bitmap.
   */
  private static Bitmap drawCircularProgress(int percent) {
    int size = 150;
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(12);
    paint.setStrokeCap(Paint.Cap.ROUND);

    RectF rect = new RectF(12, 12, size-12, size-12);

    // Background circle (白色半透明)
    paint.setColor(Color.WHITE);
    // 51 of 255 makes the full background ring about 20% opaque.
    paint.setAlpha(51);
    canvas.drawArc(rect, 0, 360, false, paint);

    // Progress arc (纯白实色)
    paint.setAlpha(255);
    // The arc starts at the top (-90 degrees) and sweeps clockwise: 45% gives 162 degrees, and
    // values above 100 are capped at a full 360.
    float sweepAngle = (Math.min(percent, 100) / 100f) * 360;
    canvas.drawArc(rect, -90, sweepAngle, false, paint);

    return bitmap;
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }

  @Override
  public void onEnabled(Context context) {}

  @Override
  public void onDisabled(Context context) {}
}
