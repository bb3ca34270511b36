/*
 * Shows a countdown in a small window drawn over other apps, as a React Native native module, in
 * one of three layouts (card, compact row, or ball with a progress ring) and two render modes.
 * showCountdown validates its options, condenses them into an OverlayContent, and then on the UI
 * thread stores that content in fields, removes any previous window, builds a new view tree, adds
 * it through WindowManager and starts a CountDownTimer. Each tick calls updateCountdownText, which
 * splits the remaining time into a cardio stage followed by a rest stage and rewrites the labels.
 * The window can be dragged, is kept on screen and snapped to the nearer side, and its position is
 * saved per style in SharedPreferences. hideOverlayInternal clears the window, the timer and every
 * view reference.
 */
package com.ralveza.rn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Locale;

/**
 * Deprecation warnings are silenced because the screen-bounds code uses Display lookups through
 * WindowManager.getDefaultDisplay and getRealMetrics, which are deprecated on newer API levels.
 */
@SuppressWarnings("deprecation")
public class CountdownOverlayModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "CountdownOverlayModule";
  /**
   * The preferences file stores only overlay positions, under keys built by positionKeyForStyle,
   * such as overlay_card_x.
   */
  private static final String PREFS_NAME = "countdown_overlay_prefs";
  /**
   * These error codes are the codes passed to promise.reject, so JS can tell a missing permission
   * from bad arguments or a failed show.
   */
  private static final String ERROR_PERMISSION_MISSING = "E_OVERLAY_PERMISSION_MISSING";
  private static final String ERROR_INVALID_ARGUMENTS = "E_OVERLAY_INVALID_ARGUMENTS";
  private static final String ERROR_SHOW_FAILED = "E_OVERLAY_SHOW_FAILED";
  private static final String ERROR_OPEN_SETTINGS_FAILED = "E_OVERLAY_OPEN_SETTINGS_FAILED";
  /**
   * normalizeStyle maps every requested style onto one of these three names, so the equals checks
   * elsewhere never see any other value.
   */
  private static final String STYLE_CARD = "card";
  private static final String STYLE_BASIC = "basic";
  private static final String STYLE_BALL = "ball";
  /**
   * Performance mode drops the rounded backgrounds, elevation and ring, and it adds the window as
   * opaque instead of translucent.
   */
  private static final String RENDER_MODE_QUALITY = "quality";
  private static final String RENDER_MODE_PERFORMANCE = "performance";

  /**
   * Colors are hex strings for Color.parseColor; with eight digits the first pair is alpha.
   */
  private static final String COLOR_SURFACE = "#F2282C33";
  private static final String COLOR_SURFACE_INNER = "#EE363B44";
  private static final String COLOR_BORDER = "#30FFFFFF";
  private static final String COLOR_ACCENT = "#8AB4FF";
  private static final String COLOR_PROGRESS_BLUE = "#1890FF";
  private static final String COLOR_PERFORMANCE_SURFACE = "#15181D";
  private static final String COLOR_PERFORMANCE_TEXT = "#FFFFFF";
  private static final String COLOR_PERFORMANCE_MUTED = "#FFFFFF";
  /**
   * normalizePhase returns only these two values, and any phase other than cardio is treated as
   * rest.
   */
  private static final String PHASE_CARDIO = "cardio";
  private static final String PHASE_REST = "rest";
  /**
   * All sizes are in dp and are turned into pixels by dp() at the time they are used.
   */
  private static final int CARD_WIDTH_DP = 186;
  private static final int BALL_SIZE_DP = 94;
  private static final int BASIC_WIDTH_DP = 104;
  private static final int BASIC_HEIGHT_DP = 34;
  /**
   * EDGE_INSET_DP is the gap kept from the left or right side after a snap;
   * SYSTEM_BAR_EDGE_INSET_DP is added beyond the status bar and navigation bar heights.
   */
  private static final int EDGE_INSET_DP = 16;
  private static final int SYSTEM_BAR_EDGE_INSET_DP = 8;

  private final ReactApplicationContext reactContext;
  private final WindowManager windowManager;
  private final SharedPreferences sharedPreferences;
  /**
   * This is the root container that is currently added to the window, or null while hidden;
   * onFinish also compares against it to tell whether a newer countdown has replaced it.
   */
  private View overlayView;
  /**
   * These params are non-null only between a successful addOverlayToWindow and the next hide, and
   * the drag and position helpers do nothing while they are null.
   */
  private WindowManager.LayoutParams overlayLayoutParams;
  /**
   * These fields point into the current view tree, and which of them are set depends on the style:
   * in the row layouts titleView and phaseView are the same label, and in the ball layouts both
   * are null.
   */
  private TextView countdownView;
  private TextView titleView;
  private TextView phaseView;
  private TextView subtitleView;
  /**
   * This is set only by the quality ball layout; in every other layout the ring update is skipped.
   */
  private CountdownRingView progressRingView;
  private CountDownTimer countDownTimer;
  /**
   * This is written on the calling thread in showCountdown, before the UI-thread work runs, and it
   * is read when the timer finishes.
   */
  private boolean autoHideOnFinish = true;
  private String overlayStyle = STYLE_CARD;
  private String overlayRenderMode = RENDER_MODE_QUALITY;
  /**
   * These defaults apply only until the first showCountdown replaces them through
   * applyOverlayContent.
   */
  private String overlayPhase = PHASE_REST;
  private String overlayPhaseLabel = "休息中";
  private String overlayPrimaryText = "运动倒计时";
  private String overlaySecondaryText = "";
  private String overlayCompactText = "休息中";
  private String overlayCardioPhaseLabel = "组间有氧";
  private String overlayCardioPrimaryText = "组间有氧";
  private String overlayCardioSecondaryText = "";
  private String overlayCardioCompactText = "组间有氧";
  private String overlayRestPhaseLabel = "休息中";
  private String overlayRestPrimaryText = "运动倒计时";
  private String overlayRestSecondaryText = "";
  private String overlayRestCompactText = "休息中";
  /**
   * When this is false, the ball's rest-stage subtitle shows the total duration (for example "/
   * 01:30") instead of a label.
   */
  private boolean overlayHasExplicitPhaseInfo = false;
  /**
   * The cardio length is counted first and the rest length covers the last part of the countdown;
   * resolveStageState compares the remaining time against the rest length to choose the stage.
   */
  private long overlayCardioRemainingSeconds = 0L;
  private long overlayRestRemainingSeconds = 0L;
  /**
   * This is the full duration in seconds, used both for the ring fraction and for the "/ total"
   * text.
   */
  private long totalSeconds = 0L;

  /**
   * The WindowManager and preferences are looked up once here and reused for every show, drag and
   * position save.
   */
  public CountdownOverlayModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
    this.sharedPreferences = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * This always resolves with a boolean and never rejects.
   */
  @ReactMethod
  public void checkPermission(Promise promise) {
    promise.resolve(hasPermission());
  }

  /**
   * The promise resolves true as soon as the settings page launches, not when the user grants the
   * permission, so JS has to call checkPermission again afterwards. FLAG_ACTIVITY_NEW_TASK is
   * required because the activity is started from an application context.
   */
  @ReactMethod
  public void openPermissionSettings(Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      try {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + reactContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
        promise.resolve(true);
      } catch (ActivityNotFoundException error) {
        promise.reject(ERROR_OPEN_SETTINGS_FAILED, "无法打开悬浮窗权限设置页", error);
      } catch (Exception error) {
        promise.reject(ERROR_OPEN_SETTINGS_FAILED, error);
      }
    });
  }

  /**
   * Arguments are checked on the calling thread so that bad input is rejected at once; all view
   * and window work then happens on the UI thread.
   */
  @ReactMethod
  public void showCountdown(ReadableMap options, Promise promise) {
    if (options == null || !options.hasKey("seconds")) {
      promise.reject(ERROR_INVALID_ARGUMENTS, "缺少 seconds 参数");
      return;
    }

    // The value is read as a double and truncated, so 2.9 becomes 2 and 0.5 becomes 0; zero and
    // negative values are rejected on the next line.
    long remainingSeconds = Math.max(0L, (long) options.getDouble("seconds"));
    if (remainingSeconds <= 0L) {
      promise.reject(ERROR_INVALID_ARGUMENTS, "seconds 必须大于 0");
      return;
    }
    // The total is never allowed below the remaining time; for example, seconds 90 with
    // totalSeconds 60 gives a duration of 90, so the ring starts full.
    long durationSeconds = options.hasKey("totalSeconds")
        ? Math.max(0L, (long) options.getDouble("totalSeconds"))
        : remainingSeconds;
    durationSeconds = Math.max(durationSeconds, remainingSeconds);

    String title = getStringOption(options, "title");
    String subtitle = getStringOption(options, "subtitle");
    String style = normalizeStyle(getStringOption(options, "style"));
    String renderMode = normalizeRenderMode(getStringOption(options, "renderMode"));
    OverlayContent overlayContent = resolveOverlayContent(options, title, subtitle, remainingSeconds, durationSeconds);
    // Auto-hide defaults to true when the key is absent.
    autoHideOnFinish = !options.hasKey("autoHideOnFinish") || options.getBoolean("autoHideOnFinish");

    // The duration is copied into a final local so that the lambda can capture it.
    final long finalDurationSeconds = durationSeconds;
    UiThreadUtil.runOnUiThread(() -> {
      try {
        // The permission is checked before anything changes, so a rejection leaves any overlay
        // already on screen untouched.
        if (!hasPermission()) {
          promise.reject(ERROR_PERMISSION_MISSING, "当前没有悬浮窗权限");
          return;
        }

        // The order of these steps matters. Style and content go into fields first because the
        // build methods read them. hideOverlayInternal then removes the old window and timer
        // before the new tree is built and added. startTimer runs last, so that its first update
        // finds the new views.
        overlayStyle = style;
        overlayRenderMode = renderMode;
        applyOverlayContent(overlayContent);
        totalSeconds = finalDurationSeconds;
        hideOverlayInternal();
        createOverlayView();
        addOverlayToWindow();
        startTimer(remainingSeconds);
        promise.resolve(true);
      } catch (Exception error) {
        // Any overlay that was added partway through is removed again before the rejection.
        hideOverlayInternal();
        promise.reject(ERROR_SHOW_FAILED, error);
      }
    });
  }

  /**
   * This resolves true even when no overlay is showing, because hideOverlayInternal is harmless on
   * empty state.
   */
  @ReactMethod
  public void hideCountdown(Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      hideOverlayInternal();
      promise.resolve(true);
    });
  }

  /**
   * The saved positions of all three styles are removed, and a visible overlay is moved to its
   * default spot without snapping or saving, so the next show also starts at the default. The
   * promise resolves false instead of rejecting when this throws.
   */
  @ReactMethod
  public void resetPosition(Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      try {
        clearPersistedOverlayPositions();
        if (overlayView != null && overlayLayoutParams != null && windowManager != null) {
          overlayLayoutParams.x = defaultX();
          overlayLayoutParams.y = defaultY();
          adjustOverlayPosition(overlayView, false, false);
        }
        promise.resolve(true);
      } catch (Exception ignored) {
        promise.resolve(false);
      }
    });
  }

  /**
   * The window and timer are removed when the React instance is torn down, so nothing stays on
   * screen after the module goes away.
   */
  @Override
  public void invalidate() {
    UiThreadUtil.runOnUiThread(this::hideOverlayInternal);
    super.invalidate();
  }

  private boolean hasPermission() {
    // Settings.canDrawOverlays reports whether the user has granted the draw-over-other-apps
    // permission to this package.
    return Settings.canDrawOverlays(reactContext);
  }

  /**
   * The container is clickable so that it receives the touches that drive dragging and tapping,
   * and it is not focusable so that it never takes focus. Padding is 0 in performance mode;
   * otherwise it is 3dp for the ball, 2dp for the row and 6dp for the card.
   */
  private void createOverlayView() {
    FrameLayout container = new FrameLayout(reactContext);
    container.setClickable(true);
    container.setFocusable(false);
    boolean performanceMode = isPerformanceMode();
    int padding = performanceMode
        ? 0
        : dp(STYLE_BALL.equals(overlayStyle) ? 3 : (STYLE_BASIC.equals(overlayStyle) ? 2 : 6));
    container.setPadding(padding, padding, padding, padding);

    if (performanceMode) {
      buildPerformanceOverlay(container);
    } else if (STYLE_BALL.equals(overlayStyle)) {
      buildBallOverlay(container);
    } else if (STYLE_BASIC.equals(overlayStyle)) {
      buildBasicOverlay(container);
    } else {
      buildCardOverlay(container);
    }

    // The touch listener is attached to the outer container, so a press anywhere on the overlay
    // can drag it.
    attachDragBehavior(container);
    overlayView = container;
  }

  /**
   * The container gets a flat opaque fill to match the OPAQUE pixel format used in performance
   * mode; the row layout is the fallback branch, which is the basic style once names are
   * normalized.
   */
  private void buildPerformanceOverlay(FrameLayout container) {
    container.setBackgroundColor(Color.parseColor(COLOR_PERFORMANCE_SURFACE));
    if (STYLE_BALL.equals(overlayStyle)) {
      buildPerformanceBallOverlay(container);
      return;
    }
    if (STYLE_CARD.equals(overlayStyle)) {
      buildPerformanceCardOverlay(container);
      return;
    }

    buildPerformanceBasicOverlay(container);
  }

  /**
   * This has the same four text rows as the quality card, but without the phase pill, the dot, the
   * shadow or the letter spacing.
   */
  private void buildPerformanceCardOverlay(FrameLayout container) {
    LinearLayout card = new LinearLayout(reactContext);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setMinimumWidth(dp(CARD_WIDTH_DP));
    card.setPadding(dp(14), dp(10), dp(14), dp(10));

    TextView phaseText = new TextView(reactContext);
    phaseText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    phaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    phaseText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    phaseText.setGravity(Gravity.CENTER);
    phaseText.setText(overlayPhaseLabel);

    TextView titleText = new TextView(reactContext);
    titleText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    titleText.setGravity(Gravity.CENTER);
    titleText.setPadding(0, dp(6), 0, 0);
    titleText.setText(overlayPrimaryText);

    TextView countdownText = new TextView(reactContext);
    countdownText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER);
    countdownText.setText("00:00");

    TextView subtitleText = new TextView(reactContext);
    subtitleText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_MUTED));
    subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    subtitleText.setGravity(Gravity.CENTER);
    subtitleText.setMaxLines(1);
    subtitleText.setText(overlaySecondaryText);
    // An empty subtitle is hidden so that it takes no height; applyStageState decides this again
    // on every tick.
    subtitleText.setVisibility(overlaySecondaryText.length() == 0 ? View.GONE : View.VISIBLE);

    card.addView(phaseText);
    card.addView(titleText);
    card.addView(countdownText);
    card.addView(subtitleText);
    container.addView(card);

    // These references are what updateCountdownText writes into; the ring is null, so its update
    // is skipped.
    phaseView = phaseText;
    titleView = titleText;
    countdownView = countdownText;
    subtitleView = subtitleText;
    progressRingView = null;
  }

  /**
   * This is a single-row layout of a short label and the time, with the same sizes as the quality
   * row but no background shape or elevation.
   */
  private void buildPerformanceBasicOverlay(FrameLayout container) {
    LinearLayout row = new LinearLayout(reactContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumWidth(dp(BASIC_WIDTH_DP));
    row.setMinimumHeight(dp(BASIC_HEIGHT_DP));
    row.setPadding(dp(10), dp(6), dp(10), dp(6));

    TextView phaseText = new TextView(reactContext);
    phaseText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    phaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    phaseText.setMaxLines(1);
    phaseText.setText(overlayCompactText);

    TextView countdownText = new TextView(reactContext);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    textParams.leftMargin = dp(8);
    countdownText.setLayoutParams(textParams);
    countdownText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER_VERTICAL);
    countdownText.setText("00:00");

    row.addView(phaseText);
    row.addView(countdownText);
    container.addView(row);

    phaseView = phaseText;
    // Both title and phase point at the one label, so applyStageState's basic branch writes the
    // compact text into it.
    titleView = phaseText;
    countdownView = countdownText;
    subtitleView = null;
    progressRingView = null;
  }

  /**
   * This is the ball layout without the ring or the oval backgrounds: a rectangle holding the time
   * above a short label.
   */
  private void buildPerformanceBallOverlay(FrameLayout container) {
    LinearLayout orb = new LinearLayout(reactContext);
    orb.setOrientation(LinearLayout.VERTICAL);
    orb.setGravity(Gravity.CENTER);
    orb.setMinimumWidth(dp(86));
    orb.setMinimumHeight(dp(78));
    orb.setPadding(dp(10), dp(9), dp(10), dp(9));

    TextView countdownText = new TextView(reactContext);
    countdownText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_TEXT));
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER);
    countdownText.setText("00:00");

    TextView subtitleText = new TextView(reactContext);
    subtitleText.setTextColor(Color.parseColor(COLOR_PERFORMANCE_MUTED));
    subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    subtitleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    subtitleText.setGravity(Gravity.CENTER);
    subtitleText.setPadding(0, dp(2), 0, 0);
    subtitleText.setText(overlayCompactText);

    orb.addView(countdownText);
    orb.addView(subtitleText);
    container.addView(orb);

    // Title and phase are null, so applyStageState does nothing for this style and
    // updateCountdownText sets only the time and the subtitle.
    titleView = null;
    phaseView = null;
    countdownView = countdownText;
    subtitleView = subtitleText;
    progressRingView = null;
  }

  /**
   * The card is a rounded, shadowed column holding a phase pill with an accent dot, then a title,
   * the large time and an optional subtitle.
   */
  private void buildCardOverlay(FrameLayout container) {
    LinearLayout card = new LinearLayout(reactContext);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setMinimumWidth(dp(CARD_WIDTH_DP));
    card.setPadding(dp(14), dp(11), dp(14), dp(11));

    GradientDrawable cardBackground = new GradientDrawable();
    cardBackground.setColor(Color.parseColor(COLOR_SURFACE));
    cardBackground.setCornerRadius(dp(18));
    cardBackground.setStroke(dp(1), Color.parseColor(COLOR_BORDER));
    card.setBackground(cardBackground);
    card.setElevation(dp(8));

    LinearLayout phaseRow = new LinearLayout(reactContext);
    phaseRow.setOrientation(LinearLayout.HORIZONTAL);
    phaseRow.setGravity(Gravity.CENTER_VERTICAL);
    phaseRow.setPadding(dp(8), dp(3), dp(8), dp(3));

    GradientDrawable phaseBackground = new GradientDrawable();
    phaseBackground.setColor(Color.parseColor("#1FFFFFFF"));
    // A 999dp radius is larger than half the row height, so the row is drawn with fully rounded,
    // pill-shaped ends.
    phaseBackground.setCornerRadius(dp(999));
    phaseRow.setBackground(phaseBackground);

    View dotView = new View(reactContext);
    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
    dotParams.rightMargin = dp(6);
    dotView.setLayoutParams(dotParams);
    GradientDrawable dotBackground = new GradientDrawable();
    dotBackground.setShape(GradientDrawable.OVAL);
    dotBackground.setColor(Color.parseColor(COLOR_ACCENT));
    dotView.setBackground(dotBackground);

    TextView phaseText = new TextView(reactContext);
    phaseText.setTextColor(Color.parseColor("#DCE4F2"));
    phaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    phaseText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    phaseText.setText(overlayPhaseLabel);

    phaseRow.addView(dotView);
    phaseRow.addView(phaseText);

    TextView titleText = new TextView(reactContext);
    titleText.setTextColor(Color.parseColor("#F7FBFF"));
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    titleText.setGravity(Gravity.CENTER);
    titleText.setPadding(0, dp(8), 0, 0);
    titleText.setText(overlayPrimaryText);

    TextView countdownText = new TextView(reactContext);
    countdownText.setTextColor(Color.WHITE);
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER);
    countdownText.setText("00:00");
    countdownText.setLetterSpacing(0.02f);
    countdownText.setPadding(0, dp(2), 0, dp(2));

    TextView subtitleText = new TextView(reactContext);
    subtitleText.setTextColor(Color.parseColor("#BFC9D8"));
    subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    subtitleText.setGravity(Gravity.CENTER);
    subtitleText.setMaxLines(1);
    subtitleText.setText(overlaySecondaryText);
    subtitleText.setVisibility(overlaySecondaryText.length() == 0 ? View.GONE : View.VISIBLE);

    card.addView(phaseRow);
    card.addView(titleText);
    card.addView(countdownText);
    card.addView(subtitleText);
    container.addView(card);

    // progressRingView is not assigned here; showCountdown calls hideOverlayInternal, which sets
    // it to null, before this layout is built.
    phaseView = phaseText;
    titleView = titleText;
    countdownView = countdownText;
    subtitleView = subtitleText;
  }

  /**
   * The ball is three centered layers: a 94dp oval, an 86dp progress ring, and a 74dp inner oval
   * holding the text. The ring is added before the panel, so the panel draws over the ring's inner
   * edge.
   */
  private void buildBallOverlay(FrameLayout container) {
    FrameLayout orb = new FrameLayout(reactContext);
    orb.setLayoutParams(new FrameLayout.LayoutParams(dp(BALL_SIZE_DP), dp(BALL_SIZE_DP)));
    GradientDrawable orbBackground = new GradientDrawable();
    orbBackground.setShape(GradientDrawable.OVAL);
    orbBackground.setColor(Color.parseColor(COLOR_SURFACE));
    orbBackground.setStroke(dp(1), Color.parseColor(COLOR_BORDER));
    orb.setBackground(orbBackground);
    orb.setElevation(dp(8));

    LinearLayout innerPanel = new LinearLayout(reactContext);
    innerPanel.setOrientation(LinearLayout.VERTICAL);
    innerPanel.setGravity(Gravity.CENTER);
    innerPanel.setPadding(dp(8), dp(8), dp(8), dp(8));

    GradientDrawable innerBackground = new GradientDrawable();
    innerBackground.setShape(GradientDrawable.OVAL);
    innerBackground.setColor(Color.parseColor(COLOR_SURFACE_INNER));
    innerBackground.setStroke(dp(1), Color.parseColor("#18FFFFFF"));
    innerPanel.setBackground(innerBackground);

    FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(dp(74), dp(74));
    innerParams.gravity = Gravity.CENTER;
    innerPanel.setLayoutParams(innerParams);

    CountdownRingView ringView = new CountdownRingView(reactContext);
    FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(dp(86), dp(86));
    ringParams.gravity = Gravity.CENTER;
    ringView.setLayoutParams(ringParams);

    TextView countdownText = new TextView(reactContext);
    countdownText.setTextColor(Color.WHITE);
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER);
    countdownText.setText("00:00");
    countdownText.setLetterSpacing(0.01f);

    TextView subtitleText = new TextView(reactContext);
    subtitleText.setTextColor(Color.parseColor("#CFE1FF"));
    subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    subtitleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    subtitleText.setGravity(Gravity.CENTER);
    // The subtitle starts empty; updateCountdownText fills it with the stage's compact text for
    // the ball style.
    subtitleText.setPadding(0, dp(2), 0, 0);

    innerPanel.addView(countdownText);
    innerPanel.addView(subtitleText);
    orb.addView(ringView);
    orb.addView(innerPanel);
    container.addView(orb);

    titleView = null;
    phaseView = null;
    countdownView = countdownText;
    subtitleView = subtitleText;
    progressRingView = ringView;
  }

  /**
   * This is the quality row layout: a dark rounded strip with the compact phase label followed by
   * the time.
   */
  private void buildBasicOverlay(FrameLayout container) {
    LinearLayout row = new LinearLayout(reactContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumWidth(dp(BASIC_WIDTH_DP));
    row.setMinimumHeight(dp(BASIC_HEIGHT_DP));
    row.setPadding(dp(9), dp(6), dp(9), dp(6));

    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.parseColor("#E6141414"));
    background.setCornerRadius(dp(10));
    background.setStroke(dp(1), Color.parseColor("#24FFFFFF"));
    row.setBackground(background);
    row.setElevation(dp(4));

    TextView phaseText = new TextView(reactContext);
    phaseText.setTextColor(Color.parseColor("#CCFFFFFF"));
    phaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    phaseText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    phaseText.setMaxLines(1);
    phaseText.setText(overlayCompactText);

    TextView countdownText = new TextView(reactContext);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    textParams.leftMargin = dp(8);
    countdownText.setLayoutParams(textParams);
    countdownText.setTextColor(Color.WHITE);
    countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    countdownText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    countdownText.setGravity(Gravity.CENTER_VERTICAL);
    countdownText.setText("00:00");

    row.addView(phaseText);
    row.addView(countdownText);
    container.addView(row);

    phaseView = phaseText;
    titleView = phaseText;
    countdownView = countdownText;
    subtitleView = null;
    progressRingView = null;
  }

  private void attachDragBehavior(View targetView) {
    // The touch slop is the distance in pixels a finger must travel before a press counts as a
    // drag rather than a tap.
    final int touchSlop = ViewConfiguration.get(reactContext).getScaledTouchSlop();
    targetView.setOnTouchListener(new View.OnTouchListener() {
      private int initialX;
      private int initialY;
      private float initialTouchX;
      private float initialTouchY;
      private boolean dragging;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Before the window is added, or after it is hidden, the touch is not consumed.
        if (overlayLayoutParams == null || windowManager == null) {
          return false;
        }

        try {
          switch (event.getActionMasked()) {
            // The start position is recorded in raw screen coordinates, because the view itself
            // moves under the finger and view-relative coordinates would shift with it.
            case MotionEvent.ACTION_DOWN:
              initialX = overlayLayoutParams.x;
              initialY = overlayLayoutParams.y;
              initialTouchX = event.getRawX();
              initialTouchY = event.getRawY();
              dragging = false;
              // Returning true on ACTION_DOWN is needed to keep receiving the MOVE and UP events
              // of this gesture.
              return true;
            case MotionEvent.ACTION_MOVE:
              int deltaX = Math.round(event.getRawX() - initialTouchX);
              int deltaY = Math.round(event.getRawY() - initialTouchY);
              // For example, with a slop of 24px, a 10px move stays a tap; once it reaches 30px
              // dragging starts, and the overlay jumps the full 30px because the delta is measured
              // from the press, not from the slop edge.
              if (!dragging && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                dragging = true;
              }
              if (dragging) {
                // The position is clamped on every move, so the window cannot be dragged past the
                // screen sides or into the system-bar margins.
                overlayLayoutParams.x = clamp(initialX + deltaX, minOverlayX(), maxOverlayX(v));
                overlayLayoutParams.y = clamp(initialY + deltaY, minOverlayY(), maxOverlayY(v));
                safeUpdateOverlayLayout(v);
              }
              return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              // A tap without dragging opens the app (a cancelled touch does not); a drag snaps to
              // the nearest edge
              if (dragging) {
                adjustOverlayPosition(v, true, true);
              } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                launchMainActivity();
              }
              return true;
            default:
              return false;
          }
        } catch (Exception ignored) {
          // An exception still consumes the event, so a failed move is not passed on as a click.
          return true;
        }
      }
    });
  }

  /**
   * This throws IllegalStateException if no view has been built, so showCountdown's catch handles
   * it like any other show failure.
   */
  private void addOverlayToWindow() throws Exception {
    if (overlayView == null || windowManager == null) {
      throw new IllegalStateException("overlay view is not ready");
    }

    try {
      int flags;
      int pixelFormat;
      // Quality mode needs TRANSLUCENT for the rounded, semi-transparent backgrounds and lays out
      // in screen coordinates; performance mode adds an opaque window.
      if (!isPerformanceMode()) {
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        pixelFormat = PixelFormat.TRANSLUCENT;
      } else {
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        pixelFormat = PixelFormat.OPAQUE;
      }

      overlayLayoutParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          getOverlayWindowType(),
          flags,
          pixelFormat);
      // With TOP | START gravity, x and y are offsets from the top-left corner, which is the frame
      // that the clamp and snap helpers assume.
      overlayLayoutParams.gravity = Gravity.TOP | Gravity.START;
      overlayLayoutParams.x = resolveInitialX();
      overlayLayoutParams.y = resolveInitialY();
      windowManager.addView(overlayView, overlayLayoutParams);
      // A saved position is snapped to the nearer side and saved again after the first layout; a
      // default position is only clamped and is not saved.
      boolean hasSavedPosition = sharedPreferences.contains(positionKey("x"))
          || sharedPreferences.contains(positionKey("y"));
      // The adjustment is posted so that it runs after the first layout pass, when the real width
      // and height are known; the null checks skip it if the overlay was hidden in between.
      overlayView.post(() -> {
        try {
          if (overlayView != null && overlayLayoutParams != null && windowManager != null) {
            adjustOverlayPosition(overlayView, hasSavedPosition, hasSavedPosition);
          }
        } catch (Exception ignored) {
        }
      });
    } catch (Exception error) {
      // The params are cleared on failure so that the drag and position helpers treat the window
      // as absent.
      overlayLayoutParams = null;
      throw error;
    }
  }

  /**
   * The starting value is drawn at once, so the new views never show the 00:00 placeholder. Ticks
   * are requested every second, and the callbacks run on the UI thread because the timer is
   * created there.
   */
  private void startTimer(long seconds) {
    cancelTimer();
    long millis = seconds * 1000L;
    updateCountdownText(millis);
    countDownTimer = new CountDownTimer(millis, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        updateCountdownText(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        // The final update shows 00:00 and, for the ball, an empty ring.
        updateCountdownText(0L);
        if (autoHideOnFinish) {
          UiThreadUtil.runOnUiThread(() -> {
            if (overlayView != null) {
              // Hides only this countdown's view; one shown within the 300 ms keeps its own.
              View finishedView = overlayView;
              overlayView.postDelayed(() -> {
                if (overlayView == finishedView) {
                  hideOverlayInternal();
                }
              }, 300L);
            }
          });
        }
      }
    };
    countDownTimer.start();
  }

  /**
   * Each tick resolves the current stage, writes the stage labels, then writes the time and, for
   * the ball, the subtitle and the ring. The time shown is stage-relative, but the ring always
   * uses the whole countdown.
   */
  private void updateCountdownText(long millisUntilFinished) {
    OverlayStageState stageState = resolveStageState(millisUntilFinished);
    applyStageState(stageState);
    if (countdownView != null) {
      countdownView.setText(formatDuration(stageState.displayMillis));
    }
    if (STYLE_BALL.equals(overlayStyle)) {
      if (subtitleView != null) {
        subtitleView.setText(stageState.compactText);
      }
      if (progressRingView != null) {
        float progress = 0f;
        if (totalSeconds > 0L) {
          // For example, 45000 ms left of a 60-second total gives 0.75; the value is clamped to
          // the range 0 to 1.
          progress = Math.max(0f, Math.min(1f, (float) millisUntilFinished / (float) (totalSeconds * 1000L)));
        }
        progressRingView.setProgress(progress);
      }
    }
  }

  /**
   * Milliseconds are truncated to whole seconds: 3725000 gives 01:02:05 and 59999 gives 00:59.
   * Hours appear only when they are non-zero, and negative input shows as 00:00.
   */
  private String formatDuration(long millisUntilFinished) {
    long safeMillis = Math.max(0L, millisUntilFinished);
    // This local shadows the totalSeconds field; it holds only the seconds of the argument being
    // formatted.
    long totalSeconds = safeMillis / 1000L;
    long hours = totalSeconds / 3600L;
    long minutes = (totalSeconds % 3600L) / 60L;
    long seconds = totalSeconds % 60L;
    if (hours > 0L) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%02d:%02d", minutes, seconds);
  }

  /**
   * Calling this more than once is harmless. removeViewImmediate detaches the view synchronously,
   * so the previous window is gone before showCountdown adds the next one; a view with no parent
   * is already detached.
   */
  private void hideOverlayInternal() {
    cancelTimer();
    if (overlayView != null) {
      try {
        if (overlayView.getParent() != null && windowManager != null) {
          windowManager.removeViewImmediate(overlayView);
        }
      } catch (Exception ignored) {
      }
    }
    // All references are cleared so that late timer callbacks, posted runnables and touches see no
    // overlay and do nothing.
    overlayView = null;
    overlayLayoutParams = null;
    countdownView = null;
    titleView = null;
    phaseView = null;
    subtitleView = null;
    progressRingView = null;
  }

  private void cancelTimer() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  /**
   * A tap brings the app forward; CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
   * activity instead of stacking a new one, and any failure is ignored.
   */
  private void launchMainActivity() {
    try {
      Intent intent = new Intent(reactContext, MainActivity.class);
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      reactContext.startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  private int minOverlayX() {
    return 0;
  }

  /**
   * Each style reads its own saved coordinate; the value can lie off screen after a rotation or a
   * display change, and the posted adjustment clamps it afterwards.
   */
  private int resolveInitialX() {
    if (sharedPreferences.contains(positionKey("x"))) {
      return sharedPreferences.getInt(positionKey("x"), defaultX());
    }
    return defaultX();
  }

  private int resolveInitialY() {
    if (sharedPreferences.contains(positionKey("y"))) {
      return sharedPreferences.getInt(positionKey("y"), defaultY());
    }
    return defaultY();
  }

  /**
   * Both axes are written in one asynchronous apply, under the current style's keys.
   */
  private void persistOverlayPosition(int x, int y) {
    try {
      sharedPreferences.edit()
          .putInt(positionKey("x"), x)
          .putInt(positionKey("y"), y)
          .apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * All three styles are cleared, whichever one is showing now.
   */
  private void clearPersistedOverlayPositions() {
    try {
      sharedPreferences.edit()
          .remove(positionKeyForStyle(STYLE_BASIC, "x"))
          .remove(positionKeyForStyle(STYLE_BASIC, "y"))
          .remove(positionKeyForStyle(STYLE_CARD, "x"))
          .remove(positionKeyForStyle(STYLE_CARD, "y"))
          .remove(positionKeyForStyle(STYLE_BALL, "x"))
          .remove(positionKeyForStyle(STYLE_BALL, "y"))
          .apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * The position is clamped inside the screen bounds and, when applySnap is set, x moves to the
   * nearer side. Example: width 1080, view 400 and density 2.625 give maxX 680 and an inset of 42,
   * so the targets are 42 and 638; x 300 is 258 from the left and 338 from the right, so it snaps
   * to 42. Ties go left.
   */
  private void adjustOverlayPosition(View targetView, boolean applySnap, boolean persist) {
    if (overlayLayoutParams == null || windowManager == null) {
      return;
    }

    try {
      int minX = minOverlayX();
      int minY = minOverlayY();
      int maxX = maxOverlayX(targetView);
      int maxY = maxOverlayY(targetView);
      int targetX = clamp(overlayLayoutParams.x, minX, maxX);
      int targetY = clamp(overlayLayoutParams.y, minY, maxY);

      if (applySnap && maxX > 0) {
        // Limiting the inset to maxX keeps the right target at zero or above when the view is
        // nearly as wide as the screen.
        int edgeInset = Math.min(dp(EDGE_INSET_DP), maxX);
        int leftTarget = Math.max(minX, edgeInset);
        int rightTarget = Math.max(minX, maxX - edgeInset);
        targetX = Math.abs(targetX - leftTarget) <= Math.abs(targetX - rightTarget) ? leftTarget : rightTarget;
      }

      overlayLayoutParams.x = targetX;
      overlayLayoutParams.y = targetY;
      // The position is saved only if the window update succeeded, so a position for a detached
      // view is never stored.
      if (safeUpdateOverlayLayout(targetView) && persist) {
        persistOverlayPosition(targetX, targetY);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * This returns whether WindowManager accepted the new params; a view without a parent has
   * already been removed, and updating it would throw.
   */
  private boolean safeUpdateOverlayLayout(View targetView) {
    if (targetView == null || overlayLayoutParams == null || windowManager == null) {
      return false;
    }

    try {
      if (targetView.getParent() == null) {
        return false;
      }
      windowManager.updateViewLayout(targetView, overlayLayoutParams);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Keys depend only on the style, not on the render mode, so quality and performance overlays of
   * the same style share one saved position.
   */
  private String positionKey(String axis) {
    return positionKeyForStyle(overlayStyle, axis);
  }

  private String positionKeyForStyle(String styleName, String axis) {
    return "overlay_" + styleName + "_" + axis;
  }

  /**
   * The top limit is the status bar height plus 8dp; if that lookup throws, only the 8dp is used.
   */
  private int minOverlayY() {
    try {
      return systemTopInset() + dp(SYSTEM_BAR_EDGE_INSET_DP);
    } catch (Exception ignored) {
      return dp(SYSTEM_BAR_EDGE_INSET_DP);
    }
  }

  /**
   * The right limit is the real display width minus the view width, never below 0, so a view wider
   * than the screen stays pinned at x = 0.
   */
  private int maxOverlayX(View targetView) {
    try {
      DisplayMetrics metrics = getRealDisplayMetrics();
      int viewWidth = resolveViewWidth(targetView);
      return Math.max(minOverlayX(), metrics.widthPixels - viewWidth);
    } catch (Exception ignored) {
      return minOverlayX();
    }
  }

  /**
   * For example, height 2400, navigation bar 126, inset 21 and view 315 give 2400 − 147 − 315 =
   * 1938; the result is never below minOverlayY.
   */
  private int maxOverlayY(View targetView) {
    try {
      DisplayMetrics metrics = getRealDisplayMetrics();
      int viewHeight = resolveViewHeight(targetView);
      int bottomReserve = systemBottomInset() + dp(SYSTEM_BAR_EDGE_INSET_DP);
      return Math.max(minOverlayY(), metrics.heightPixels - bottomReserve - viewHeight);
    } catch (Exception ignored) {
      return minOverlayY();
    }
  }

  /**
   * The width is taken from the laid-out size first, then the measured size, then a fresh
   * unconstrained measure, and finally a per-style estimate used before any layout has happened.
   */
  private int resolveViewWidth(View targetView) {
    try {
      int width = targetView.getWidth();
      if (width > 0) {
        return width;
      }
      width = targetView.getMeasuredWidth();
      if (width > 0) {
        return width;
      }
      targetView.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      width = targetView.getMeasuredWidth();
      if (width > 0) {
        return width;
      }
    } catch (Exception ignored) {
    }
    if (STYLE_BALL.equals(overlayStyle)) {
      return dp(100);
    }
    if (STYLE_BASIC.equals(overlayStyle)) {
      return dp(108);
    }
    return dp(198);
  }

  /**
   * This uses the same fallback chain as resolveViewWidth, with per-style height estimates.
   */
  private int resolveViewHeight(View targetView) {
    try {
      int height = targetView.getHeight();
      if (height > 0) {
        return height;
      }
      height = targetView.getMeasuredHeight();
      if (height > 0) {
        return height;
      }
      targetView.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      height = targetView.getMeasuredHeight();
      if (height > 0) {
        return height;
      }
    } catch (Exception ignored) {
    }
    if (STYLE_BALL.equals(overlayStyle)) {
      return dp(100);
    }
    if (STYLE_BASIC.equals(overlayStyle)) {
      return dp(38);
    }
    return dp(120);
  }

  private int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }

  /**
   * The ball and row start near the right edge, and the card is centered using an assumed width of
   * 198dp; for example, at width 1080 and density 2.625 the card starts at (1080 − 520) / 2 = 280.
   */
  private int defaultX() {
    try {
      DisplayMetrics metrics = getRealDisplayMetrics();
      if (STYLE_BALL.equals(overlayStyle)) {
        return Math.max(dp(14), metrics.widthPixels - dp(BALL_SIZE_DP) - dp(EDGE_INSET_DP));
      }
      if (STYLE_BASIC.equals(overlayStyle)) {
        return Math.max(dp(14), metrics.widthPixels - dp(BASIC_WIDTH_DP) - dp(EDGE_INSET_DP));
      }
      return Math.max(dp(EDGE_INSET_DP), (metrics.widthPixels - dp(198)) / 2);
    } catch (Exception ignored) {
      return dp(EDGE_INSET_DP);
    }
  }

  /**
   * Each style has its own starting height, pushed down if the status bar area reaches lower than
   * that height.
   */
  private int defaultY() {
    try {
      int baseY = minOverlayY();
      if (STYLE_BALL.equals(overlayStyle)) {
        return Math.max(baseY, dp(108));
      }
      if (STYLE_BASIC.equals(overlayStyle)) {
        return Math.max(baseY, dp(120));
      }
      return Math.max(baseY, dp(90));
    } catch (Exception ignored) {
      return dp(90);
    }
  }

  /**
   * Real metrics include the system bar areas. If they are unavailable, the app's display metrics
   * are used, and if those also fail the size is zero, which makes the max helpers fall back to
   * their minimums.
   */
  private DisplayMetrics getRealDisplayMetrics() {
    DisplayMetrics metrics = new DisplayMetrics();
    try {
      if (windowManager != null) {
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
          display.getRealMetrics(metrics);
          if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            return metrics;
          }
        }
      }
    } catch (Exception ignored) {
    }

    try {
      metrics.setTo(reactContext.getResources().getDisplayMetrics());
    } catch (Exception ignored) {
      metrics.widthPixels = 0;
      metrics.heightPixels = 0;
    }
    return metrics;
  }

  private int systemTopInset() {
    return getSystemDimensionPixelSize("status_bar_height");
  }

  private int systemBottomInset() {
    return getSystemDimensionPixelSize("navigation_bar_height");
  }

  /**
   * Platform dimensions are looked up by name; 0 is returned when the resource is missing or the
   * lookup fails.
   */
  private int getSystemDimensionPixelSize(String name) {
    try {
      Resources resources = reactContext.getResources();
      int resourceId = resources.getIdentifier(name, "dimen", "android");
      if (resourceId <= 0) {
        return 0;
      }
      return resources.getDimensionPixelSize(resourceId);
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Matching ignores case; null and unknown names fall back to card.
   */
  private String normalizeStyle(String style) {
    if (STYLE_BALL.equalsIgnoreCase(style)) {
      return STYLE_BALL;
    }
    if (STYLE_BASIC.equalsIgnoreCase(style)) {
      return STYLE_BASIC;
    }
    return STYLE_CARD;
  }

  private String normalizeRenderMode(String renderMode) {
    if (RENDER_MODE_PERFORMANCE.equalsIgnoreCase(renderMode)) {
      return RENDER_MODE_PERFORMANCE;
    }
    return RENDER_MODE_QUALITY;
  }

  private boolean isPerformanceMode() {
    return RENDER_MODE_PERFORMANCE.equals(overlayRenderMode);
  }

  /**
   * Turns the JS options into every text and stage length the overlay needs. Each text is the
   * first non-blank value in a fixed priority chain, ending in a built-in default, and the stage
   * seconds are filled from fallback keys.
   */
  private OverlayContent resolveOverlayContent(
      ReadableMap options,
      String title,
      String subtitle,
      long remainingSeconds,
      long totalSeconds) {
    String explicitPhase = firstNonEmpty(getStringOption(options, "phase"), getStringOption(options, "status"));
    String normalizedPhase = normalizePhase(explicitPhase);
    // Any non-blank phase or label string, or any non-null stage-number key, counts as explicit
    // phase information.
    boolean hasExplicitPhaseInfo = hasAnyStringOption(
        options,
        "phase",
        "status",
        "phaseLabel",
        "statusLabel",
        "currentLabel",
        "primaryLabel",
        "nextLabel",
        "nextDetail",
        "secondaryLabel") || hasAnyNumericOption(
        options,
        "cardioRemainingSeconds",
        "cardioTotalSeconds",
        "restRemainingSeconds",
        "restTotalSeconds",
        "phaseRemainingSeconds",
        "phaseTotalSeconds");
    // nextTitle falls back to the title, and nextDetail falls back through secondaryLabel and
    // subtitle to an empty string.
    String nextTitle = firstNonEmpty(getStringOption(options, "nextLabel"), title);
    String nextDetail = firstNonEmpty(
        getStringOption(options, "nextDetail"),
        getStringOption(options, "secondaryLabel"),
        subtitle,
        "");
    String phaseLabel = firstNonEmpty(
        getStringOption(options, "phaseLabel"),
        getStringOption(options, "statusLabel"),
        PHASE_CARDIO.equals(normalizedPhase) ? "组间有氧" : "休息中");
    // In the cardio phase, currentLabel comes first; otherwise nextTitle comes first.
    String primaryText = firstNonEmpty(
        PHASE_CARDIO.equals(normalizedPhase) ? getStringOption(options, "currentLabel") : nextTitle,
        getStringOption(options, "currentLabel"),
        getStringOption(options, "primaryLabel"),
        title,
        "运动倒计时");
    String secondaryText = firstNonEmpty(nextDetail, "");
    String compactText = buildCompactText(normalizedPhase, phaseLabel, primaryText);
    // remainingSeconds is a separate key from seconds; when it is absent, the timer's own seconds
    // value is used.
    long requestedRemainingSeconds = getLongOption(options, "remainingSeconds", remainingSeconds);
    long requestedTotalSeconds = getLongOption(options, "totalSeconds", totalSeconds);
    // -1 marks a value as not given; getLongOption clamps every value it actually reads to zero or
    // more, so only a missing or null key leaves -1.
    long normalizedCardioRemainingSeconds = getLongOption(options, "cardioRemainingSeconds", -1L);
    long normalizedCardioTotalSeconds = getLongOption(options, "cardioTotalSeconds", -1L);
    long normalizedRestRemainingSeconds = getLongOption(options, "restRemainingSeconds", -1L);
    long normalizedRestTotalSeconds = getLongOption(options, "restTotalSeconds", -1L);
    long normalizedPhaseRemainingSeconds = getLongOption(options, "phaseRemainingSeconds", -1L);
    long normalizedPhaseTotalSeconds = getLongOption(options, "phaseTotalSeconds", -1L);

    // The current phase's stage length falls back in this order: phaseRemaining, then the stage
    // total, then phaseTotal. Only the stage named by phase is filled this way.
    if (PHASE_CARDIO.equals(normalizedPhase) && normalizedCardioRemainingSeconds < 0L) {
      if (normalizedPhaseRemainingSeconds >= 0L) {
        normalizedCardioRemainingSeconds = normalizedPhaseRemainingSeconds;
      } else if (normalizedCardioTotalSeconds >= 0L) {
        normalizedCardioRemainingSeconds = normalizedCardioTotalSeconds;
      } else if (normalizedPhaseTotalSeconds >= 0L) {
        normalizedCardioRemainingSeconds = normalizedPhaseTotalSeconds;
      }
    }
    if (!PHASE_CARDIO.equals(normalizedPhase) && normalizedRestRemainingSeconds < 0L) {
      if (normalizedPhaseRemainingSeconds >= 0L) {
        normalizedRestRemainingSeconds = normalizedPhaseRemainingSeconds;
      } else if (normalizedRestTotalSeconds >= 0L) {
        normalizedRestRemainingSeconds = normalizedRestTotalSeconds;
      } else if (normalizedPhaseTotalSeconds >= 0L) {
        normalizedRestRemainingSeconds = normalizedPhaseTotalSeconds;
      }
    }
    // A rest remaining time, given or derived, replaces the rest total, because the value passed
    // on is the length of the rest stage at the end of the countdown.
    if (normalizedRestRemainingSeconds >= 0L) {
      normalizedRestTotalSeconds = normalizedRestRemainingSeconds;
    }
    // Without a rest length, the rest stage takes whatever the cardio stage leaves. Example:
    // seconds 90 and cardioRemainingSeconds 30, with no rest keys, give a rest length of 60, so
    // ticks show 00:30 of cardio and then 01:00 of rest.
    if (normalizedRestTotalSeconds < 0L) {
      normalizedRestTotalSeconds = normalizedCardioRemainingSeconds >= 0L
          ? Math.max(0L, requestedRemainingSeconds - normalizedCardioRemainingSeconds)
          : Math.max(0L, requestedRemainingSeconds);
    }
    if (normalizedCardioRemainingSeconds < 0L) {
      normalizedCardioRemainingSeconds = 0L;
    }
    // The rest stage is capped at the requested total, so it cannot be longer than the whole
    // countdown.
    if (requestedTotalSeconds > 0L && normalizedRestTotalSeconds > requestedTotalSeconds) {
      normalizedRestTotalSeconds = requestedTotalSeconds;
    }

    // The per-stage texts come first from stage-specific keys, then reuse the shared values where
    // the current phase matches, and end in defaults.
    String cardioPhaseLabel = firstNonEmpty(
        getStringOption(options, "cardioPhaseLabel"),
        PHASE_CARDIO.equals(normalizedPhase) ? phaseLabel : "",
        "组间有氧");
    String cardioPrimaryText = firstNonEmpty(
        getStringOption(options, "cardioPrimaryText"),
        getStringOption(options, "cardioCurrentLabel"),
        getStringOption(options, "cardioTitle"),
        getStringOption(options, "currentLabel"),
        PHASE_CARDIO.equals(normalizedPhase) ? primaryText : cardioPhaseLabel);
    String cardioSecondaryText = firstNonEmpty(
        getStringOption(options, "cardioSecondaryText"),
        getStringOption(options, "cardioSubtitle"),
        nextDetail,
        nextTitle,
        PHASE_CARDIO.equals(normalizedPhase) ? secondaryText : "");
    String cardioCompactText = firstNonEmpty(
        getStringOption(options, "cardioCompactText"),
        buildCompactText(PHASE_CARDIO, cardioPhaseLabel, cardioPrimaryText));

    String restPhaseLabel = firstNonEmpty(
        getStringOption(options, "restPhaseLabel"),
        !PHASE_CARDIO.equals(normalizedPhase) ? phaseLabel : "",
        "休息中");
    String restPrimaryText = firstNonEmpty(
        getStringOption(options, "restPrimaryText"),
        getStringOption(options, "restCurrentLabel"),
        getStringOption(options, "restTitle"),
        nextTitle,
        !PHASE_CARDIO.equals(normalizedPhase) ? primaryText : title,
        "运动倒计时");
    String restSecondaryText = firstNonEmpty(
        getStringOption(options, "restSecondaryText"),
        getStringOption(options, "restSubtitle"),
        nextDetail,
        !PHASE_CARDIO.equals(normalizedPhase) ? secondaryText : subtitle,
        "");
    String restCompactText = firstNonEmpty(
        getStringOption(options, "restCompactText"),
        buildCompactText(PHASE_REST, restPhaseLabel, restPrimaryText));

    // The value passed as the rest seconds is normalizedRestTotalSeconds, the final length of the
    // rest stage.
    return new OverlayContent(
        normalizedPhase,
        phaseLabel,
        primaryText,
        secondaryText,
        compactText,
        hasExplicitPhaseInfo,
        normalizedCardioRemainingSeconds,
        normalizedRestTotalSeconds,
        cardioPhaseLabel,
        cardioPrimaryText,
        cardioSecondaryText,
        cardioCompactText,
        restPhaseLabel,
        restPrimaryText,
        restSecondaryText,
        restCompactText);
  }

  /**
   * The content is copied into fields that the build methods and each tick read, so this must run
   * before createOverlayView.
   */
  private void applyOverlayContent(OverlayContent overlayContent) {
    overlayPhase = overlayContent.phase;
    overlayPhaseLabel = overlayContent.phaseLabel;
    overlayPrimaryText = overlayContent.primaryText;
    overlaySecondaryText = overlayContent.secondaryText;
    overlayCompactText = overlayContent.compactText;
    overlayHasExplicitPhaseInfo = overlayContent.hasExplicitPhaseInfo;
    overlayCardioRemainingSeconds = overlayContent.cardioRemainingSeconds;
    overlayRestRemainingSeconds = overlayContent.restRemainingSeconds;
    overlayCardioPhaseLabel = overlayContent.cardioPhaseLabel;
    overlayCardioPrimaryText = overlayContent.cardioPrimaryText;
    overlayCardioSecondaryText = overlayContent.cardioSecondaryText;
    overlayCardioCompactText = overlayContent.cardioCompactText;
    overlayRestPhaseLabel = overlayContent.restPhaseLabel;
    overlayRestPrimaryText = overlayContent.restPrimaryText;
    overlayRestSecondaryText = overlayContent.restSecondaryText;
    overlayRestCompactText = overlayContent.restCompactText;
  }

  /**
   * A rest phase always gives just its label. For cardio, with label L: an empty primary text or
   * one equal to L gives L, a primary text starting with L is used as is, and any other primary
   * text P gives L·P.
   */
  private String buildCompactText(String normalizedPhase, String phaseLabel, String primaryText) {
    if (!PHASE_CARDIO.equals(normalizedPhase)) {
      return phaseLabel;
    }
    if (primaryText.length() == 0 || primaryText.equals(phaseLabel)) {
      return phaseLabel;
    }
    if (primaryText.startsWith(phaseLabel)) {
      return primaryText;
    }
    return phaseLabel + "·" + primaryText;
  }

  /**
   * The countdown counts as cardio while cardio time exists and the remaining whole seconds exceed
   * the rest length. The cardio stage shows the remaining time minus the rest length; the rest
   * stage shows the full remaining time. Example: rest 60, 75.4 s left gives cardio with 00:15
   * shown.
   */
  private OverlayStageState resolveStageState(long remainingMillis) {
    long remainingSeconds = Math.max(0L, remainingMillis / 1000L);
    // The cardio stage runs first, followed by the rest stage
    boolean inCardioStage = overlayCardioRemainingSeconds > 0L
        && remainingSeconds > overlayRestRemainingSeconds;

    if (inCardioStage) {
      // The cardio time is rebuilt from whole seconds, so the sub-second part is dropped here,
      // unlike in the rest branch.
      long cardioRemainingMillis = Math.max(0L, (remainingSeconds - overlayRestRemainingSeconds) * 1000L);
      return new OverlayStageState(
          PHASE_CARDIO,
          overlayCardioPhaseLabel,
          overlayCardioPrimaryText,
          overlayCardioSecondaryText,
          overlayCardioCompactText,
          cardioRemainingMillis);
    }

    // Without explicit phase information, the compact text shows the total, for example "/ 01:30"
    // for a 90-second total.
    String restCompactText = overlayHasExplicitPhaseInfo
        ? overlayRestCompactText
        : "/ " + formatDuration(totalSeconds * 1000L);
    return new OverlayStageState(
        PHASE_REST,
        overlayRestPhaseLabel,
        overlayRestPrimaryText,
        overlayRestSecondaryText,
        restCompactText,
        remainingMillis);
  }

  /**
   * The card gets the phase, title and subtitle, and hides the subtitle when it is empty; the row
   * gets only the compact text, through its shared label; the ball is handled in
   * updateCountdownText.
   */
  private void applyStageState(OverlayStageState stageState) {
    if (STYLE_CARD.equals(overlayStyle)) {
      if (phaseView != null) {
        phaseView.setText(stageState.phaseLabel);
      }
      if (titleView != null) {
        titleView.setText(stageState.primaryText);
      }
      if (subtitleView != null) {
        subtitleView.setText(stageState.secondaryText);
        subtitleView.setVisibility(stageState.secondaryText.length() == 0 ? View.GONE : View.VISIBLE);
      }
      return;
    }

    if (STYLE_BASIC.equals(overlayStyle) && titleView != null) {
      titleView.setText(stageState.compactText);
    }
  }

  /**
   * Whitespace-only strings do not count as present.
   */
  private boolean hasAnyStringOption(ReadableMap options, String... keys) {
    if (options == null || keys == null) {
      return false;
    }
    for (String key : keys) {
      String value = getStringOption(options, key);
      if (value != null && value.trim().length() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any non-null value counts as present, including 0.
   */
  private boolean hasAnyNumericOption(ReadableMap options, String... keys) {
    if (options == null || keys == null) {
      return false;
    }
    for (String key : keys) {
      if (options.hasKey(key) && !options.isNull(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matching is by substring after trimming and lowercasing, so "Cardio-Run" is cardio; null and
   * anything unmatched are rest.
   */
  private String normalizePhase(String rawPhase) {
    if (rawPhase == null) {
      return PHASE_REST;
    }
    String normalized = rawPhase.trim().toLowerCase(Locale.US);
    if (normalized.contains("cardio") || normalized.contains("aerobic") || normalized.contains("有氧")) {
      return PHASE_CARDIO;
    }
    return PHASE_REST;
  }

  private boolean isCardioPhase(String normalizedPhase) {
    return PHASE_CARDIO.equals(normalizedPhase);
  }

  private String getStringOption(ReadableMap options, String key) {
    // This returns null both for a missing key and for an explicit null.
    return options != null && options.hasKey(key) && !options.isNull(key) ? options.getString(key) : null;
  }

  /**
   * Values are truncated toward zero and negatives become 0; only a missing or null key returns
   * the fallback.
   */
  private long getLongOption(ReadableMap options, String key, long fallbackValue) {
    if (options == null || !options.hasKey(key) || options.isNull(key)) {
      return fallbackValue;
    }
    return Math.max(0L, (long) options.getDouble(key));
  }

  /**
   * The first value that is non-blank after trimming is returned trimmed, and an empty string is
   * returned if there is none.
   */
  private String firstNonEmpty(String... values) {
    if (values == null) {
      return "";
    }
    for (String value : values) {
      if (value == null) {
        continue;
      }
      String trimmed = value.trim();
      if (trimmed.length() > 0) {
        return trimmed;
      }
    }
    return "";
  }

  /**
   * For example, 16dp at density 2.625 is 42px after rounding.
   */
  private int dp(int value) {
    return Math.round(value * reactContext.getResources().getDisplayMetrics().density);
  }

  private int getOverlayWindowType() {
    // TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps, available from API
    // 26, and it requires the overlay permission.
    return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
  }

  /**
   * This is an immutable snapshot of the resolved options, built on the calling thread and handed
   * to the UI thread. restRemainingSeconds holds the length of the closing rest stage.
   */
  private static class OverlayContent {
    final String phase;
    final String phaseLabel;
    final String primaryText;
    final String secondaryText;
    final String compactText;
    final boolean hasExplicitPhaseInfo;
    final long cardioRemainingSeconds;
    final long restRemainingSeconds;
    final String cardioPhaseLabel;
    final String cardioPrimaryText;
    final String cardioSecondaryText;
    final String cardioCompactText;
    final String restPhaseLabel;
    final String restPrimaryText;
    final String restSecondaryText;
    final String restCompactText;

    OverlayContent(
        String phase,
        String phaseLabel,
        String primaryText,
        String secondaryText,
        String compactText,
        boolean hasExplicitPhaseInfo,
        long cardioRemainingSeconds,
        long restRemainingSeconds,
        String cardioPhaseLabel,
        String cardioPrimaryText,
        String cardioSecondaryText,
        String cardioCompactText,
        String restPhaseLabel,
        String restPrimaryText,
        String restSecondaryText,
        String restCompactText) {
      this.phase = phase;
      this.phaseLabel = phaseLabel;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.compactText = compactText;
      this.hasExplicitPhaseInfo = hasExplicitPhaseInfo;
      this.cardioRemainingSeconds = cardioRemainingSeconds;
      this.restRemainingSeconds = restRemainingSeconds;
      this.cardioPhaseLabel = cardioPhaseLabel;
      this.cardioPrimaryText = cardioPrimaryText;
      this.cardioSecondaryText = cardioSecondaryText;
      this.cardioCompactText = cardioCompactText;
      this.restPhaseLabel = restPhaseLabel;
      this.restPrimaryText = restPrimaryText;
      this.restSecondaryText = restSecondaryText;
      this.restCompactText = restCompactText;
    }
  }

  /**
   * This holds one tick's result: the stage, the texts to show, and displayMillis, which is
   * stage-relative during cardio.
   */
  private static class OverlayStageState {
    final String phase;
    final String phaseLabel;
    final String primaryText;
    final String secondaryText;
    final String compactText;
    final long displayMillis;

    OverlayStageState(
        String phase,
        String phaseLabel,
        String primaryText,
        String secondaryText,
        String compactText,
        long displayMillis) {
      this.phase = phase;
      this.phaseLabel = phaseLabel;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.compactText = compactText;
      this.displayMillis = displayMillis;
    }
  }

  /**
   * The ring draws a faint full circle and, on top of it, a progress arc starting at 12 o'clock
   * and running clockwise; it starts full until the first update.
   */
  private static class CountdownRingView extends View {
    private final Paint trackPaint;
    private final Paint progressPaint;
    private final RectF arcBounds = new RectF();
    private float progress = 1f;

    CountdownRingView(Context context) {
      super(context);
      trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      trackPaint.setStyle(Paint.Style.STROKE);
      trackPaint.setColor(Color.parseColor("#42FFFFFF"));
      trackPaint.setStrokeCap(Paint.Cap.ROUND);

      progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      progressPaint.setStyle(Paint.Style.STROKE);
      progressPaint.setColor(Color.parseColor(COLOR_PROGRESS_BLUE));
      progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Progress is clamped to the range 0 to 1, and invalidate schedules a redraw.
     */
    void setProgress(float nextProgress) {
      progress = Math.max(0f, Math.min(1f, nextProgress));
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The stroke is 12% of the shorter side, but at least 6px; for example, 86dp at density
      // 2.625 is 226px, which gives about 27px.
      float stroke = Math.max(6f, Math.min(getWidth(), getHeight()) * 0.12f);
      trackPaint.setStrokeWidth(stroke);
      progressPaint.setStrokeWidth(stroke);

      // The arc is inset by half the stroke plus 1px so that the round stroke is not clipped at
      // the view edges.
      float inset = stroke / 2f + 1f;
      arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
      // -90 degrees is the top of the circle, and a positive sweep runs clockwise.
      canvas.drawArc(arcBounds, -90f, 360f, false, trackPaint);
      canvas.drawArc(arcBounds, -90f, progress * 360f, false, progressPaint);
    }
  }
}
