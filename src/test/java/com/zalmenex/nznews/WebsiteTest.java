/*
 * Robolectric tests that run once for each of the eight screen classes returned by screens(),
 * building each activity and checking it through shadows. They cover the launcher entry and its
 * label, the first URL, the page extra that loads a bundled asset, WebView state across
 * recreation, pause and resume, refresh and its progress view, back navigation, the download
 * prompt and the About dialog. The open, webView and siteUrl helpers are shared by every test.
 * Resource lookups are built from the class's simple name, so each screen needs matching _label
 * and _webview_content strings or getString fails.
 */
package com.zalmenex.nznews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteTest {

  /**
   * The name pattern "{0}" labels each run with the screen class it tests.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Website181291.class}, {Website181292.class}, {Website181293.class}, {Website181294.class},
        {Website181295.class}, {Website181296.class}, {Website181297.class}, {Website181298.class}});
  }

  private final Class<? extends SherlockActivity> screen;

  public WebsiteTest(Class<? extends SherlockActivity> screen) {
    this.screen = screen;
  }

  /**
   * setup() takes the activity through create, start and resume, so the WebView has already been
   * given its first URL when a test reads it.
   */
  private SherlockActivity open(Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static WebView webView(Activity activity) {
    return activity.findViewById(R.id.webView1);
  }

  /**
   * For Website181291 this reads the string resource Website181291_webview_content, the URL each
   * screen is expected to load with no page extra.
   */
  private String siteUrl(Activity activity) {
    return activity.getString(activity.getResources().getIdentifier(
        screen.getSimpleName() + "_webview_content", "string", activity.getPackageName()));
  }

  @Test
  public void opensSiteUnderActionBar() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo entry = null;
    // Searches the app's launcher activities for the one whose class matches this screen. If it is
    // missing, entry stays null and the next assertion fails.
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launch, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        entry = info;
      }
    }
    assertNotNull(entry);
    // The launch intent keeps its MAIN action and LAUNCHER category but is pinned to this class,
    // so the screen opens as the launcher would open it.
    launch.setClassName(context, screen.getName());
    assertEquals(context.getString(context.getResources().getIdentifier(
            screen.getSimpleName() + "_label", "string", context.getPackageName())),
        entry.loadLabel(context.getPackageManager()).toString());

    SherlockActivity activity = open(launch);
    assertTrue(activity.getSupportActionBar().isShowing());
    assertEquals(siteUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void navigationPageExtraLoadsAssetPage() {
    Intent intent = new Intent().putExtra("com.zalmenex.nznews.NAVIGATION_PAGE", "/page.html");
    SherlockActivity activity = open(intent);
    assertEquals("file:///android_asset/" + screen.getSimpleName() + "/page.html",
        shadowOf(webView(activity)).getLastLoadedUrl());

    // An empty extra falls back to the site URL rather than to an asset page.
    activity = open(new Intent().putExtra("com.zalmenex.nznews.NAVIGATION_PAGE", ""));
    assertEquals(siteUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void recreateRestoresSavedWebViewState() {
    ActivityController<? extends SherlockActivity> controller =
        Robolectric.buildActivity(screen).setup();
    // The pushed entry becomes the WebView's current URL, so reading it back after recreate()
    // shows the saved WebView state was restored.
    shadowOf(webView(controller.get())).pushEntryToHistory("https://example.org/next");
    controller.recreate();
    assertEquals("https://example.org/next", webView(controller.get()).getUrl());

    // The window's view state is saved with the WebView's.
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    // "android:viewHierarchyState" is the framework key under which the window's view hierarchy is
    // saved.
    assertNotNull(saved.getBundle("android:viewHierarchyState"));

    // A page extra wins over the saved state.
    Intent intent = new Intent().putExtra("com.zalmenex.nznews.NAVIGATION_PAGE", "/page.html");
    controller = Robolectric.buildActivity(screen, intent).setup();
    shadowOf(webView(controller.get())).pushEntryToHistory("https://example.org/next");
    controller.recreate();
    assertEquals("file:///android_asset/" + screen.getSimpleName() + "/page.html",
        webView(controller.get()).getUrl());
  }

  @Test
  public void leavingAndReturningPausesAndResumesWebView() {
    ActivityController<? extends SherlockActivity> controller =
        Robolectric.buildActivity(screen).setup();
    // Each lifecycle step must reach the WebView's own onPause and onResume.
    controller.pause();
    assertTrue(shadowOf(webView(controller.get())).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(webView(controller.get())).wasOnResumeCalled());
  }

  @Test
  public void refreshReloadsWebView() {
    SherlockActivity activity = open(null);
    // clickMenuItem returns whether the activity handled the item, and exactly one reload is
    // expected.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
  }

  /**
   * Builds a fresh menu through onCreatePanelMenu, as the activity does for its options panel, so
   * the item reflects the activity's state when the menu is built.
   */
  private static android.view.MenuItem refreshItem(Activity activity) {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    return menu.findItem(R.id.refresh);
  }

  @Test
  public void webPageLoadShowsProgressOnRefreshItem() {
    SherlockActivity activity = open(null);
    WebView webView = webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    android.view.MenuItem refresh = refreshItem(activity);

    client.onPageStarted(webView, "https://example.org/", null);
    assertNotNull(refresh.getActionView());
    client.onPageFinished(webView, "https://example.org/");
    assertNull(refresh.getActionView());

    client.onPageStarted(webView, "file:///android_asset/page.html", null);
    assertNull(refresh.getActionView());
    client.onPageFinished(webView, "file:///android_asset/page.html");

    // A menu built after the page started still shows the progress.
    client.onPageStarted(webView, "http://example.org/", null);
    assertNotNull(refreshItem(activity).getActionView());
  }

  @Test
  public void backStepsThroughHistoryThenFinishes() {
    SherlockActivity activity = open(null);
    WebView webView = webView(activity);
    // With the site page and a later page in history, the first back press returns to the site
    // page. The second press finishes the activity instead of navigating further.
    shadowOf(webView).pushEntryToHistory(siteUrl(activity));
    shadowOf(webView).pushEntryToHistory("https://example.org/next");

    pressBack(activity);
    assertEquals(siteUrl(activity), webView.getUrl());
    assertFalse(activity.isFinishing());

    pressBack(activity);
    assertTrue(activity.isFinishing());
  }

  /**
   * Both down and up events are sent, as a real key press would be, so handling on either event is
   * exercised.
   */
  private static void pressBack(Activity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  private static AlertDialog startDownload(Activity activity, String storageState) {
    // The storage state is set before the listener fires because the activity checks it at
    // download time.
    ShadowEnvironment.setExternalStorageState(storageState);
    shadowOf(webView(activity)).getDownloadListener()
        .onDownloadStart("https://example.org/files/report.pdf", "agent", "", "application/pdf", 10);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void downloadAsksOnlyWithMountedStorage() {
    SherlockActivity activity = open(null);
    // With storage removed, no dialog has been shown in this test, so the latest dialog is null.
    assertNull(startDownload(activity, Environment.MEDIA_REMOVED));

    AlertDialog dialog = startDownload(activity, Environment.MEDIA_MOUNTED);
    assertTrue(dialog.isShowing());
    assertEquals("Download file", shadowOf(dialog).getTitle().toString());
  }

  @Test
  public void downloadYesEnqueuesUrlAndNoEnqueuesNothing() {
    SherlockActivity activity = open(null);
    ShadowDownloadManager downloads =
        shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

    startDownload(activity, Environment.MEDIA_MOUNTED).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Idling the main looper runs any posted work from the button click before the requests are
    // counted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, downloads.getRequestCount());

    startDownload(activity, Environment.MEDIA_MOUNTED).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, downloads.getRequestCount());
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals(Uri.parse("https://example.org/files/report.pdf"), shadowOf(request).getUri());
    // The saved file name comes from the URL's last path segment, report.pdf, placed in the public
    // Downloads folder.
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
  }

  @Test
  public void aboutItemOpensAboutDialogAndOtherItemsAreNotHandled() {
    SherlockActivity activity = open(null);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The About dialog shows the app name as its title and the formatted version as its message.
    assertEquals("NZ News", shadowOf(dialog).getTitle().toString());
    assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());

    // Any item other than About is left unhandled, so clickMenuItem reports false.
    assertFalse(shadowOf(activity).clickMenuItem(android.R.id.copy));
  }
}
