package com.ralveza.rn;

import android.content.Context;
import android.util.Log;

/** Logs the failures of the compatibility checks; never throws, so callers go on to their fallback. */
public class CompatDebugLogger {
  private static final String TAG = "CompatDebug";

  public static void log(Context context, String message, Throwable error) {
    Log.w(TAG, message, error);
  }
}
