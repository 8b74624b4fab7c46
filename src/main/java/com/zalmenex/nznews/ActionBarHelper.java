package com.zalmenex.nznews;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar setup and the menu items that every screen shares.
 */
public final class ActionBarHelper {

  private ActionBarHelper() {
  }

  /**
   * Always reports the standard mode; the activity argument is never read.
   */
  public static int getNavigationMode(Activity activity) {
    return ActionBar.NAVIGATION_MODE_STANDARD;
  }

  public static void setHomeEnabled(ActionBar actionBar, boolean enabled) {
    actionBar.setHomeButtonEnabled(enabled);
  }

  public static void setNavigationMode(ActionBar actionBar, int navigationMode) {
    actionBar.setNavigationMode(navigationMode);
  }

  /**
   * onStart passes the action bar unchecked, so a null bar is skipped here.
   */
  public static void applyNavigationMode(ActionBar actionBar, int navigationMode) {
    if (actionBar != null)
      setNavigationMode(actionBar, navigationMode);
  }

  /**
   * The About item shows dialog 0, which the activity's onCreateDialog builds. Any other item is
   * left to the caller.
   */
  public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
    // Returns true only for the About item, so the caller's own handling still runs for every
    // other id.
    if (item.getItemId() == R.id.about) {
      activity.showDialog(0);
      return true;
    }
    return false;
  }
}
