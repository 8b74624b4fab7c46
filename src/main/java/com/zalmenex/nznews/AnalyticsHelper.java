package com.zalmenex.nznews;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which no package here provides: it only logs the name of
 * each screen that starts.
 */
public final class AnalyticsHelper {

  private static final String TAG = "AnalyticsHelper";

  private AnalyticsHelper() {
  }

  /**
   * Uses the runtime class, so each screen logs under its own full class name.
   */
  public static void start(Activity activity) {
    Log.i(TAG, "start " + activity.getClass().getName());
  }
}
