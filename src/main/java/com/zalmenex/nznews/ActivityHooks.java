package com.zalmenex.nznews;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Points in each screen's life where app-wide work can be attached. This app attaches nothing to
 * the lifecycle hooks, so they are empty; only setupAnimation acts.
 */
public final class ActivityHooks {

  private ActivityHooks() {
  }

  /**
   * NONE is the only value, so this always clears the layout animation and the content's children
   * appear without animating in.
   */
  public static void setupAnimation(Activity activity, LinearLayout contentLayout, AnimationType animationType) {
    if (animationType == AnimationType.NONE)
      contentLayout.setLayoutAnimation(null);
  }

  /**
   * Does nothing; a screen may call it from any lifecycle step.
   */
  public static void onStart(Activity activity) {
  }

  public static void onResume(Activity activity) {
  }

  public static void beforePause() {
  }

  public static void onPause(Activity activity) {
  }

  public static void onStop() {
  }

  public static void onDestroy(Activity activity) {
  }

  public static void onBackPressed(Activity activity) {
  }
}
