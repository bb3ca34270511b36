package com.ralveza.rn.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.ralveza.rn.MainActivity;
import com.ralveza.rn.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of the app (React Native's host, the launcher, the JS side), under Robolectric:
 * boots MainApplication and MainActivity, builds the React context and modules from the package
 * list, and plays steps (README): JS calls, waits, widgets, screens and host stand-in actions.
 * Must be used on Robolectric's main thread (a test, or RunSteps).
 */
public class Session {
  /**
   * The argument group takes everything between the first and the last parenthesis, and (?s) lets
   * JSON span lines: CountdownOverlayModule.showCountdown({"seconds":5}) gives the module, the
   * method and {"seconds":5}.
   */
  private static final Pattern CALL = Pattern.compile("(?s)([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\((.*)\\)");
  /**
   * Three parts are needed, so "host.SystemUi.grantOverlay()" gives the host class SystemUi and
   * the action grantOverlay with an empty argument text.
   */
  private static final Pattern HOST = Pattern.compile("(?s)host\\.([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\((.*)\\)");
  /**
   * The whole text inside the parentheses is one raw argument, trimmed by step and not parsed as
   * JSON.
   */
  private static final Pattern SIMPLE = Pattern.compile("(?s)(wait|widget|screen)\\((.*)\\)");
  /**
   * Each slice sleeps this long on the wall clock, then moves the main looper's clock on by the
   * same amount, so background threads get real time while app time keeps pace.
   */
  private static final long SLICE_MS = 10;
  private static Session current;

  /**
   * Synchronized because the module thread and any app thread may print while the main thread
   * reads.
   */
  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds every JS call since boot, settled or not; pending scans it, and entries are never
   * removed.
   */
  private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
  private final ExecutorService moduleThread =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));
  private final MainApplication app;
  private final ActivityController<MainActivity> activityController;
  /**
   * Keyed by getName() in the order the application lists the modules; a later module with the
   * same name replaces an earlier one.
   */
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private boolean echo;

  /** Boots the app: hosts installed, the React context and modules built, MainActivity resumed. */
  public static Session boot() {
    // Construction does all the booting, so it runs on the calling thread, which must be
    // Robolectric's main thread.
    current = new Session();
    return current;
  }

  /** The session that is running (for host stand-ins that play the JS side, too). */
  public static Session current() {
    return current;
  }

  private Session() {
    // frames come as the clock advances (every 16 ms), not on their own: self-posting frame callbacks
    // would otherwise never let the main looper go idle
    ShadowChoreographer.setPaused(true);
    // With frames paused, each 16 ms of looper time gives one frame, so idle's 16 ms step always
    // covers a frame.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    // The cast fails unless the Robolectric application is MainApplication.
    app = (MainApplication) RuntimeEnvironment.getApplication();
    forgetFileProviderRoots();
    // Hosts install in the sorted order hostClasses returns, before the React context and the
    // modules are read.
    for (Class<?> host : hostClasses()) {
      try {
        // install must be public and static and take an Application; a host without one is
        // skipped.
        host.getMethod("install", android.app.Application.class).invoke(null, app);
      } catch (NoSuchMethodException ignored) {
        // a host with actions only
      } catch (ReflectiveOperationException e) {
        // cause unwraps the reflection wrapper, so the message carries the host's own exception.
        throw new IllegalStateException("host " + host.getSimpleName() + " failed to install", cause(e));
      }
    }
    ReactApplicationContext reactContext = app.getReactContext();
    // Every event the app sends to JS becomes an "event NAME JSON" line.
    reactContext.setJSEventListener((name, data) -> print("event " + name + " " + json(data)));
    for (NativeModule module : app.getNativeModules()) {
      modules.put(module.getName(), module);
    }
    // setup() takes the activity through create, start and resume and makes it visible.
    activityController = Robolectric.buildActivity(MainActivity.class).setup();
    // Runs the work those lifecycle steps posted to the main looper before the first step.
    idle();
  }

  /**
   * Each run is a fresh process on a device, but FileProvider caches its roots (an earlier run's files
   * directory under Robolectric) per authority for the whole JVM.
   */
  private static void forgetFileProviderRoots() {
    // FileProvider keeps its roots in the private static sCache map; clearing it makes the next
    // lookup rebuild the roots from this run's directories.
    try {
      java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      // A missing field ends the boot at once instead of leaving stale roots behind.
      throw new IllegalStateException(e);
    }
  }

  /** Prints every line to standard output as it comes (the ./run start). */
  public Session echo(boolean echo) {
    // Returns this so it can be chained after boot(), as RunSteps does.
    this.echo = echo;
    return this;
  }

  public MainApplication app() {
    return app;
  }

  public MainActivity activity() {
    return activityController.get();
  }

  public ActivityController<MainActivity> activityController() {
    return activityController;
  }

  public ReactApplicationContext reactContext() {
    return app.getReactContext();
  }

  public NativeModule module(String jsName) {
    // Returns null when no module has that JS name.
    return modules.get(jsName);
  }

  public List<String> lines() {
    // Copies under the list's own lock, so the caller can iterate while other threads go on
    // printing.
    synchronized (lines) {
      return new ArrayList<>(lines);
    }
  }

  /** Adds a line to the output (host stand-ins may report what they did). */
  public void print(String line) {
    // Called from any thread: the module thread, promise and callback answers, and the JS event
    // listener.
    lines.add(line);
    if (echo) {
      System.out.println(line);
      System.out.flush();
    }
  }

  /** Runs the steps, then waits up to timeoutSec for every call to settle; returns the new lines. */
  public List<String> run(long timeoutSec, String... steps) {
    // Lines that exist before the steps run are left out of the result.
    int from = lines.size();
    for (String step : steps) {
      step(step);
    }
    settle(timeoutSec);
    synchronized (lines) {
      // The subList view is copied under the lock, because later prints would invalidate it.
      return new ArrayList<>(lines.subList(from, lines.size()));
    }
  }

  public List<String> run(String... steps) {
    // Twenty seconds, the same default RunSteps reads for run.timeout.
    return run(20, steps);
  }

  /** Waits until every call settled or timeoutSec passed; prints "pending ..." for the rest. */
  public void settle(long timeoutSec) {
    // The deadline is on the wall clock, unlike runFor, so timeoutSec 20 allows about 2000 slices
    // of 10 ms whatever time the app sees.
    long deadline = System.currentTimeMillis() + timeoutSec * 1000;
    while (System.currentTimeMillis() < deadline && pending().size() > 0) {
      slice();
    }
    // One more frame runs even when nothing was pending, so answers posted at the last moment are
    // drawn and printed.
    idle();
    for (Call call : pending()) {
      // Marked settled so that a later settle does not report the same call again.
      call.settled = true;
      print("pending " + call.label);
    }
  }

  private List<Call> pending() {
    // A snapshot taken under the lock, so the caller can loop over it while answers come in.
    List<Call> open = new ArrayList<>();
    synchronized (calls) {
      for (Call call : calls) {
        if (!call.settled) {
          open.add(call);
        }
      }
    }
    return open;
  }

  /** One step; throws IllegalArgumentException when it cannot be parsed or dispatched. */
  public void step(String step) {
    // Trimming lets steps carry surrounding spaces or newlines and still match the whole-text
    // patterns.
    step = step.trim();
    Matcher m = SIMPLE.matcher(step);
    if (m.matches()) {
      String arg = m.group(2).trim();
      switch (m.group(1)) {
        case "wait":
          // A non-numeric wait throws NumberFormatException, which is an IllegalArgumentException,
          // so it counts as a step error.
          runFor(Long.parseLong(arg));
          return;
        case "widget":
          widget(arg);
          return;
        default:
          // Any SIMPLE match that is neither wait nor widget is screen.
          screen(arg);
          return;
      }
    }
    m = HOST.matcher(step);
    if (m.matches()) {
      host(m.group(1), m.group(2), parseArgs(m.group(3)));
      return;
    }
    m = CALL.matcher(step);
    if (m.matches()) {
      call(m.group(1), m.group(2), parseArgs(m.group(3)));
      return;
    }
    // Text that matches none of the forms ends up here, and RunSteps prints it as an error line.
    throw new IllegalArgumentException("cannot parse step: " + step);
  }

  /** Lets the app run ms milliseconds: the main looper and the clock advance, background threads run. */
  public void runFor(long ms) {
    // the app's clock, not the wall clock: a slice can take longer than the time it lets pass
    long end = SystemClock.uptimeMillis() + ms;
    // Compared on the app's clock, which only idleFor moves forward: wait(2000) takes about 200
    // slices of 10 ms.
    while (SystemClock.uptimeMillis() < end) {
      slice();
    }
    idle();
  }

  private void slice() {
    try {
      Thread.sleep(SLICE_MS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and still advances the looper, so the loop ends on app time.
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SLICE_MS));
  }

  /** Runs what the main looper has due, through one frame, so a pending drawing barrier is lifted. */
  private void idle() {
    // Moving 16 ms forward while frames are paused lets exactly one frame run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  // ---- JS calls

  private void call(String moduleName, String methodName, List<Object> args) {
    // An unknown module name fails the step before any method is tried.
    NativeModule module = modules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("no module named " + moduleName);
    }
    String label = moduleName + "." + methodName;
    // getMethods lists public methods, inherited ones included; among overloads the first whose
    // parameters accept the arguments is used.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      // A fresh Call for each candidate; one that fails to convert is dropped and never added to
      // calls.
      Call call = new Call(label);
      Object[] values = convertAll(method.getParameterTypes(), args, call);
      // Null means the argument count or a type did not fit this overload.
      if (values == null) {
        continue;
      }
      // A method with no Promise or Callback has no later answer, so it is settled before it runs
      // and settle does not wait for it.
      if (!call.waitsForAnswer) {
        call.settled = true;
      }
      // Added before the invoke, so pending sees the call while the method is still running.
      calls.add(call);
      // The invoke runs on the module thread while await advances the main looper, so work the
      // method posts to the main thread runs meanwhile.
      Object returned = await(moduleThread.submit(() -> method.invoke(module, values)), label);
      // A void method gives null from invoke and prints nothing; a synchronous method prints its
      // return value.
      if (returned != null) {
        print("return " + label + " " + json(returned));
      }
      return;
    }
    // Reached when no @ReactMethod with that name takes these arguments.
    throw new IllegalArgumentException("no @ReactMethod " + label + " taking " + json(args));
  }

  /** Waits for a task on another thread while the main looper runs; prints what it threw. */
  private Object await(Future<Object> future, String label) {
    while (!future.isDone()) {
      // Each slice lets the main looper run, so a method that waits on the main thread can finish.
      slice();
    }
    idle();
    try {
      return future.get();
    } catch (Exception e) {
      // The task's wrappers are peeled off, so the line shows the exception the module threw.
      Throwable error = cause(e);
      print("throw " + label + " " + error);
      synchronized (calls) {
        for (Call call : calls) {
          // await has only the label, so every open call with the same label is settled, earlier
          // ones too.
          if (call.label.equals(label)) {
            call.settled = true;
          }
        }
      }
      // Null makes call print no return line after the throw line.
      return null;
    }
  }

  private static Throwable cause(Throwable e) {
    // Unwraps while the cause is non-null: an ExecutionException around an
    // InvocationTargetException around an IllegalStateException gives the IllegalStateException.
    while ((e instanceof InvocationTargetException || e instanceof java.util.concurrent.ExecutionException)
        && e.getCause() != null) {
      e = e.getCause();
    }
    return e;
  }

  private Object[] convertAll(Class<?>[] types, List<Object> args, Call call) {
    // Promise and Callback are filled in here, not from the step: (ReadableMap, Promise) wants
    // exactly one step argument.
    int jsArgs = 0;
    for (Class<?> type : types) {
      if (type != Promise.class && type != Callback.class) {
        jsArgs++;
      }
    }
    if (jsArgs != args.size()) {
      return null;
    }
    // next walks the step arguments while i walks all parameters, so the JS arguments keep their
    // order around Promise and Callback slots.
    Object[] values = new Object[types.length];
    int next = 0;
    try {
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = new JsPromise(call);
          // Only a Promise or Callback parameter makes the call wait for an answer.
          call.waitsForAnswer = true;
        } else if (types[i] == Callback.class) {
          values[i] = new JsCallback(call);
          call.waitsForAnswer = true;
        } else {
          values[i] = convert(types[i], args.get(next++));
        }
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      // A failed cast or conversion rejects this overload so the caller can try the next.
      return null;
    }
    return values;
  }

  /** A JSON value as the parameter type wants it, as React Native's bridge converts JS values. */
  static Object convert(Class<?> type, Object value) {
    // A null for a primitive parameter is refused; for any other type null passes through.
    if (value == null || value == JSONObject.NULL) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("null for " + type);
      }
      return null;
    }
    // The casts throw ClassCastException for a wrong JSON type, which the callers treat as no
    // match.
    if (type == String.class) return (String) value;
    // Numbers are narrowed through Number, so 420.7 passed to an int parameter becomes 420.
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == long.class || type == Long.class) return ((Number) value).longValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == boolean.class || type == Boolean.class) return (Boolean) value;
    if (type == ReadableMap.class) return toMap((JSONObject) value);
    if (type == ReadableArray.class) return toArray((JSONArray) value);
    // An Object parameter gets the value as JS would send it, through toJs.
    if (type == Object.class) return toJs(value);
    // Types with no rule, such as an unknown class, fail this overload.
    throw new IllegalArgumentException("cannot pass " + type);
  }

  private static Object toJs(Object value) {
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) return toMap((JSONObject) value);
    if (value instanceof JSONArray) return toArray((JSONArray) value);
    // Every other number becomes a Double, as JS numbers do: the integer 5 becomes 5.0.
    if (value instanceof Number && !(value instanceof Double)) return ((Number) value).doubleValue();
    return value;
  }

  private static WritableNativeMap toMap(JSONObject object) {
    WritableNativeMap map = new WritableNativeMap();
    for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // Values go through toJs first, so nested objects and arrays become native maps and arrays.
      Object value = toJs(object.opt(key));
      if (value == null) map.putNull(key);
      else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
      else if (value instanceof Double) map.putDouble(key, (Double) value);
      else if (value instanceof ReadableMap) map.putMap(key, (ReadableMap) value);
      else if (value instanceof ReadableArray) map.putArray(key, (ReadableArray) value);
      else map.putString(key, String.valueOf(value));
    }
    return map;
  }

  private static WritableNativeArray toArray(JSONArray array) {
    WritableNativeArray list = new WritableNativeArray();
    for (int i = 0; i < array.length(); i++) {
      // Each element is converted with toJs, so a JSON null becomes a Java null.
      list.pushValue(toJs(array.opt(i)));
    }
    return list;
  }

  private static List<Object> parseArgs(String body) {
    try {
      // Wrapping the body in brackets parses a comma list: "a", 1 gives two arguments, and an
      // empty body gives none.
      JSONArray array = new JSONArray("[" + body + "]");
      List<Object> args = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        args.add(array.get(i));
      }
      return args;
    } catch (org.json.JSONException e) {
      // Turned into IllegalArgumentException so a bad argument list is a step error.
      throw new IllegalArgumentException("arguments are not JSON: " + body, e);
    }
  }

  private static final class Call {
    final String label;
    /**
     * Volatile because the module thread and answering threads set it while the main thread reads
     * it in pending.
     */
    volatile boolean settled;
    /**
     * Set only while arguments are converted on the main thread, before the method is submitted.
     */
    boolean waitsForAnswer;

    Call(String label) {
      this.label = label;
    }
  }

  /** React Native's promise: the first settlement wins, later ones are ignored. */
  private final class JsPromise implements Promise {
    private final Call call;
    private boolean done;

    JsPromise(Call call) {
      this.call = call;
    }

    /**
     * Synchronized so that, when answers come from two threads, only one of them prints and
     * settles.
     */
    private synchronized boolean first() {
      boolean wasDone = done;
      done = true;
      return !wasDone;
    }

    @Override
    public void resolve(Object value) {
      if (first()) {
        print("resolve " + call.label + " " + json(value));
        call.settled = true;
      }
    }

    @Override
    public void reject(String code, String message) {
      if (first()) {
        print("reject " + call.label + " " + code + " " + message);
        call.settled = true;
      }
    }

    @Override
    public void reject(String code, Throwable throwable) {
      // Every reject form ends in reject(code, message), so all of them print the same way and
      // settle once.
      reject(code, throwable == null ? null : throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      reject(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
      // Forms without a code use "EUNSPECIFIED" and take the throwable's message, or null.
      reject("EUNSPECIFIED", throwable == null ? null : throwable.getMessage());
    }

    @Override
    public void reject(String message) {
      reject("EUNSPECIFIED", message);
    }
  }

  /** A JS callback: every invocation is printed (React Native allows one; some code calls two). */
  private final class JsCallback implements Callback {
    private final Call call;

    JsCallback(Call call) {
      this.call = call;
    }

    @Override
    public void invoke(Object... args) {
      // A call with no arguments prints an empty JSON array.
      print("callback " + call.label + " " + json(args == null ? new Object[0] : args));
      // The first invocation settles the call; later ones still print.
      call.settled = true;
    }
  }

  // ---- host stand-ins (package host in stubs/)

  private static List<Class<?>> hostClasses() {
    // A sorted set gives a stable, alphabetical install order.
    TreeSet<String> names = new TreeSet<>();
    try {
      Enumeration<URL> dirs = Session.class.getClassLoader().getResources("host");
      while (dirs.hasMoreElements()) {
        URL url = dirs.nextElement();
        // Only directories on disk are scanned, so host classes inside a jar are not found.
        if (!"file".equals(url.getProtocol())) {
          continue;
        }
        String[] files = new File(url.toURI()).list();
        for (String file : files == null ? new String[0] : files) {
          // Names with "$" are nested or anonymous classes and are skipped.
          if (file.endsWith(".class") && !file.contains("$")) {
            // Six characters are ".class", so "SystemUi.class" becomes "host.SystemUi".
            names.add("host." + file.substring(0, file.length() - 6));
          }
        }
      }
      List<Class<?>> classes = new ArrayList<>();
      for (String name : names) {
        classes.add(Class.forName(name));
      }
      return classes;
    } catch (Exception e) {
      throw new IllegalStateException("cannot list the host stand-ins", e);
    }
  }

  private void host(String hostName, String action, List<Object> args) {
    Class<?> host;
    try {
      host = Class.forName("host." + hostName);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("no host named " + hostName);
    }
    for (Method method : host.getMethods()) {
      // An action must be public and static with the same number of parameters as arguments; the
      // first that converts is used.
      if (!method.getName().equals(action) || !Modifier.isStatic(method.getModifiers())
          || method.getParameterCount() != args.size()) {
        continue;
      }
      Object[] values = new Object[args.size()];
      try {
        for (int i = 0; i < values.length; i++) {
          values[i] = convert(method.getParameterTypes()[i], args.get(i));
        }
      } catch (IllegalArgumentException | ClassCastException e) {
        // A failed conversion tries the next method with that name.
        continue;
      }
      try {
        Object result = method.invoke(null, values);
        if (method.getReturnType() != void.class) {
          // A void action prints nothing; any other prints its result, null included.
          print("host " + hostName + "." + action + " " + json(result));
        }
      } catch (ReflectiveOperationException e) {
        // An exception the action throws is printed and does not fail the step.
        print("throw host." + hostName + "." + action + " " + cause(e));
      }
      // One frame runs so that work the action posted to the main looper happens before the next
      // step.
      idle();
      return;
    }
    throw new IllegalArgumentException("no host action " + hostName + "." + action + " taking " + json(args));
  }

  // ---- widget(Class) and screen(PATH)

  private void widget(String className) {
    try {
      // A bare class name is looked up in com.ralveza.rn.
      Class<?> provider = Class.forName(className.contains(".") ? className : "com.ralveza.rn." + className);
      ActivityInfo info = app.getPackageManager().getReceiverInfo(
          new ComponentName(app, provider), PackageManager.GET_META_DATA);
      int layout = 0;
      try (XmlResourceParser parser = app.getResources().getXml(info.metaData.getInt("android.appwidget.provider"))) {
        // Stops at the first start tag that has initialLayout; layout stays 0 when none has it.
        while (parser.next() != XmlResourceParser.END_DOCUMENT && layout == 0) {
          if (parser.getEventType() == XmlResourceParser.START_TAG) {
            layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
          }
        }
      }
      @SuppressWarnings("unchecked")
      Class<? extends android.appwidget.AppWidgetProvider> providerClass =
          (Class<? extends android.appwidget.AppWidgetProvider>) provider;
      // The shadow inflates the layout and gives the new widget id.
      int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(providerClass, layout);
      // Lets the provider's update work on the main looper run before the view is read.
      idle();
      View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
      Map<String, Object> texts = new LinkedHashMap<>();
      // A null list makes collectTexts fill the map by id name.
      collectTexts(view, texts, null);
      print("widget " + provider.getSimpleName() + " " + json(texts));
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | IOException
        | org.xmlpull.v1.XmlPullParserException | RuntimeException e) {
      // Every failure becomes an IllegalArgumentException, so RunSteps counts it as a step error.
      throw new IllegalArgumentException("cannot place widget " + className + ": " + e, e);
    }
  }

  /** Visible texts by view id name (ids without a name are numbered), in drawing order. */
  private void collectTexts(View view, Map<String, Object> byId, List<Object> inOrder) {
    // A view that is not VISIBLE hides its whole subtree, children included.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      String text = String.valueOf(((TextView) view).getText());
      if (inOrder != null) {
        inOrder.add(text);
      } else {
        // A view without an id gets "#" plus the map's current size: the third entry becomes "#2".
        String name = view.getId() != View.NO_ID ? resourceName(view.getId()) : "#" + byId.size();
        byId.put(name, text);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), byId, inOrder);
      }
    }
  }

  private String resourceName(int id) {
    try {
      return app.getResources().getResourceEntryName(id);
    } catch (RuntimeException e) {
      // Falls back to the number when the id has no resource name.
      return String.valueOf(id);
    }
  }

  /** Prints the texts of every window on screen (activity and overlays) and saves a PNG of them. */
  private void screen(String path) {
    // One frame first, so changes from earlier steps are drawn.
    idle();
    // Copied so the window list can change while it is drawn.
    List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
    // The canvas is the size of the display and is painted white first.
    Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(0xFFFFFFFF);
    List<Object> texts = new ArrayList<>();
    for (View root : roots) {
      // Windows that are hidden or not attached are neither listed nor drawn.
      if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) {
        continue;
      }
      collectTexts(root, null, texts);
      int x = 0;
      int y = 0;
      if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // The activity's base window is drawn at the origin; other windows, such as overlays, are
        // moved to their layout x and y.
        if (params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
          x = params.x;
          y = params.y;
        }
      }
      canvas.save();
      canvas.translate(x, y);
      root.draw(canvas);
      canvas.restore();
    }
    File file = new File(path).getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot write " + file + ": " + e, e);
    }
    // The printed path is absolute, followed by the texts of every window in drawing order.
    print("screen " + file + " " + json(texts));
  }

  // ---- output

  /** JSON text of what modules hand to JS (maps, arrays, strings, numbers, booleans, null). */
  public static String json(Object value) {
    StringBuilder out = new StringBuilder();
    writeJson(out, value);
    return out.toString();
  }

  private static void writeJson(StringBuilder out, Object value) {
    // Native maps and arrays become Java collections first, so the branches below see Map or List.
    if (value instanceof WritableNativeMap) value = ((WritableNativeMap) value).toHashMap();
    if (value instanceof WritableNativeArray) value = ((WritableNativeArray) value).toArrayList();
    if (value == null || value == JSONObject.NULL) {
      out.append("null");
    } else if (value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Double || value instanceof Float) {
      double d = ((Number) value).doubleValue();
      // Whole values below 1e15 lose the fraction, so 42.0 prints as 42 and 420.7 stays as it is;
      // NaN and infinities become null.
      if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
      else if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
      else out.append(d);
    } else if (value instanceof Number) {
      // Integers and longs print as they are.
      out.append(value);
    } else if (value instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (!first) out.append(',');
        first = false;
        // Keys are turned into strings and pass through the string branch, which quotes and
        // escapes them.
        writeJson(out, String.valueOf(entry.getKey()));
        out.append(':');
        writeJson(out, entry.getValue());
      }
      out.append('}');
    } else if (value instanceof Iterable || value.getClass().isArray() || value instanceof JSONArray) {
      List<Object> items = new ArrayList<>();
      if (value instanceof JSONArray) {
        for (int i = 0; i < ((JSONArray) value).length(); i++) items.add(((JSONArray) value).opt(i));
      } else if (value instanceof Iterable) {
        for (Object item : (Iterable<?>) value) items.add(item);
      } else {
        for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
      }
      out.append('[');
      for (int i = 0; i < items.size(); i++) {
        if (i > 0) out.append(',');
        writeJson(out, items.get(i));
      }
      out.append(']');
    } else if (value instanceof JSONObject) {
      // A JSONObject prints with its own JSON text.
      out.append(value);
    } else {
      // Any other value prints as a quoted string of its toString.
      String text = Objects.toString(value);
      out.append('"');
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c == '\n') out.append("\\n");
        else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      out.append('"');
    }
  }
}
