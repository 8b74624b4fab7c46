/*
 * Builds the About dialog: the package's versionName is looked up and formatted into the
 * about_version string under the app-name title, with an OK button that has no listener and only
 * closes the dialog.
 */
package com.zalmenex.nznews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name and version with an OK button.
 */
public final class DialogFactory {

  private DialogFactory() {
  }

  public static Dialog createDialog(Activity activity) {
    String version = "";
    // A failed lookup is swallowed, so the dialog is still built with the initial version value.
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return new AlertDialog.Builder(activity)
        .setTitle(R.string.app_name)
        .setMessage(activity.getString(R.string.about_version, version))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
