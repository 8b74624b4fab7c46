/*
 * Shows one web page in a WebView inside an action-bar activity, whose refresh menu item turns
 * into a spinner while an http or https page loads. onCreate sets up the action bar, configures
 * the WebView and its three helper clients, then decides what to load: an asset page named by an
 * intent extra, else the saved WebView state, else a URL from a string resource. The inner view
 * client switches the refreshItem action view and showProgressOnMenu between page start and
 * finish. onCreateOptionsMenu consults that flag because the menu may appear after loading has
 * begun. The lifecycle callbacks forward to ActivityHooks and pause or resume the WebView and
 * cookie sync in matching order.
 */
package com.zalmenex.nznews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website181293 extends SherlockActivity { 
  /**
   * Assigned in onCreate from R.id.webView1; onKeyDown and onSaveInstanceState use it with no null
   * check, so they need onCreate to have run.
   */
  WebView webView;

  /**
   * -1 means the mode is still unset; onCreate then fetches it from ActionBarHelper, and onStart
   * reapplies it whenever the activity becomes visible.
   */
  int navigationMode = -1;
	private int savedNavIndex = -1;

	boolean isDirty = false;

	/**
	 * True from the start of an http or https load until any page finishes, so a menu created
	 * during a load still shows the spinner.
	 */
	boolean showProgressOnMenu = false;
	/**
	 * Read once in onCreate; as long as it is false, setGeolocationEnabled is not called.
	 */
	boolean geolocationEnabled = false;
	/**
	 * Sets four WebView options at once in onCreate: built-in zoom controls, zoom support,
	 * overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	
	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
        // Keeps onPause and onResume from touching a webView that was never assigned.
        if (webView != null)
        {
	    	Method method;
			try {
				// getMethod finds only public methods; if the platform's WebView lacks this one,
				// NoSuchMethodException is caught and nothing runs.
				method = WebView.class.getMethod(methodName);
				// Any exception from inside the called method arrives as InvocationTargetException
				// and is dropped too.
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}    
        }		
	}  	

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website181293);

		// Only the first onCreate of this instance resolves the mode, because the field starts at
		// -1.
		if (navigationMode == -1)
			navigationMode = ActionBarHelper.getNavigationMode(this);

		//Action Bar
		ActionBar actionBar = getSupportActionBar();
		// Missing an action bar skips only the home and navigation setup; the WebView setup below
		// still runs.
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.setNavigationMode(actionBar, navigationMode);
		}    
		
	  // Needed before onResume and onPause, which call CookieSyncManager.getInstance to start and
	  // stop syncing.
	  CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new Website181293ChromeClient());
    
    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    
    webView.setWebViewClient(new Website181293ViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are stored under the app's own data directory, built from its package
    // name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
		// setPluginState only exists from API level 8 (FROYO), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new Website181293DownloadListener());
    
    // getStringExtra returns null for a missing extra, which is why the check below tests both
    // null and empty.
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null)
      navigationPage = intent.getStringExtra("com.zalmenex.nznews.NAVIGATION_PAGE");
    if ((navigationPage == null) || (navigationPage.equals("")))
    {
      // With no page extra, a saved bundle takes priority over the default URL; given a page
      // extra, the bundle is ignored and the asset page loads anew.
      if (savedInstanceState != null)
      {
        webView.restoreState(savedInstanceState);
      }
      else
        webView.loadUrl(this.getString(R.string.Website181293_webview_content));
    }
    else
    {
      webView.loadUrl("file:///android_asset/Website181293" + navigationPage);
    }      

    LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentLayout);
	  ActivityHooks.setupAnimation(this, rootLayout, AnimationType.NONE);
    
    AnalyticsHelper.start(this);
	}

  //**************************************************
  // Dialog Creation
  //**************************************************

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Id 0 is built by DialogFactory; other ids go to the base class, which returns null for ids
      // it does not know.
      case 0:
        dialog = DialogFactory.createDialog(this);
        break;       
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;       
  }

	//**************************************************
	// Activity Callbacks
	//**************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater inflater = getSupportMenuInflater();
  	
    // Both menu resources are inflated into the one menu, with the WebView items first.
    inflater.inflate(R.menu.webview_options_menu, menu);
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    // Cache the menu item
    refreshItem = menu.findItem(R.id.refresh);
    
    // If loading began before the menu was built, showProgress had nothing to change then, so the
    // spinner is set here.
    if (showProgressOnMenu)
  	  showProgress();
    
		return super.onCreateOptionsMenu(menu);
	}
	
  @Override
  protected void onDestroy() {
    ActivityHooks.onDestroy(this);

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean retValue;
    // Back walks the WebView history first; only when there is nothing to go back to does the key
    // reach the default handling, which leads to onBackPressed.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      retValue = true;
    }
    else
      retValue = super.onKeyDown(keyCode, event);          
    return retValue;
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
	    // Refresh reloads the current page and is reported as handled even if webView is null.
	    case (R.id.refresh):
        if (webView != null)
        {
          webView.reload();
        }
	      break;
			default:
  			// Other items are offered to ActionBarHelper, then the base class; false comes back
  			// only when both decline.
  			if ((ActionBarHelper.onOptionsItemSelected(this, item) == false) && (super.onOptionsItemSelected(item) == false))
				  retValue = false;
				break;
		}
		
		return retValue;
	}

  @Override
  protected void onPause() {
    // ActivityHooks runs before super.onPause, and the WebView pause and cookie sync stop come
    // after it; onResume performs these steps in reverse.
    ActivityHooks.beforePause();
  	ActivityHooks.onPause(this);
  	
    super.onPause();
    invokeWebViewMethod("onPause"); 
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    ActivityHooks.onResume(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The WebView's state goes into the bundle that onCreate later gives to restoreState when no
    // page extra is present.
    super.onSaveInstanceState(outState);
    // Save the state of the WebView
    webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    ActivityHooks.onStart(this);
    
    // Reapplied on every start with the mode settled in onCreate.
    ActionBarHelper.applyNavigationMode(getSupportActionBar(), navigationMode);
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    ActivityHooks.onStop();
  }

  /**
   * Filled in by onCreateOptionsMenu; while null, showProgress and hideProgress have no effect.
   */
  private MenuItem refreshItem;
  
  /**
   * Puts the indeterminate progress layout in place of the refresh icon.
   */
  protected final void showProgress() {
    if (refreshItem != null)
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
  }

  /**
   * Removing the action view shows the plain refresh icon again.
   */
  protected final void hideProgress() {
    if (refreshItem != null)
      refreshItem.setActionView(null);
  }

  @Override
  public void onBackPressed() {
    // ActivityHooks handles the press first, then the default handling finishes the activity.
    ActivityHooks.onBackPressed(this);
  	
    super.onBackPressed();
  }

  /**
   * Connects the refresh spinner to page load events and keeps key events and form resubmission
   * from being handled here.
   */
  private class Website181293ViewClient extends WebViewClient {
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
      // Do nothing on form resubmission
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      return false; // pass every key event to default handler
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Only http and https loads show the progress, so local asset pages never do.
      if (url.startsWith("http:") || url.startsWith("https:")) {
        showProgress();
        // Remembered so that onCreateOptionsMenu shows the progress if the menu comes later.
        showProgressOnMenu = true;
      }
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Each page finish, asset pages included, clears the spinner and the flag, then calls
      // ActivityHooks.onStart again with this activity.
      super.onPageFinished(view, url);
      hideProgress();
      showProgressOnMenu = false;
      ActivityHooks.onStart(Website181293.this);
    }
  }

  /**
   * Overrides just the geolocation prompt and passes it directly to the default handler.
   */
  private class Website181293ChromeClient extends WebChromeClient {
    // geolocationEnabled must be true for this hook to be called
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
  }

  /**
   * Only the download URL is used; user agent, content disposition, MIME type and length are not
   * read.
   */
  private class Website181293DownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent,
        String contentDisposition, String mimetype, long contentLength) {
      // Without mounted storage the download is dropped without any message.
      if (StorageHelper.isExternalStorageWritable())
        confirmDownloadDialog(url);
    }

    /**
     * Makes and shows a new two-button dialog for each download request.
     */
    private void confirmDownloadDialog(String url) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website181293.this);
      alertDialogBuilder.setTitle("Download file");
      // Not cancelable: the user must pick a button.
      alertDialogBuilder
        .setMessage("Do you want to download and save the file?")
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The URL from onDownloadStart goes to StorageHelper only after the user taps Yes.
            StorageHelper.download(Website181293.this, url);
          }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // No simply dismisses the dialog and nothing is saved.
            dialog.cancel();
          }
        });
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }
}
