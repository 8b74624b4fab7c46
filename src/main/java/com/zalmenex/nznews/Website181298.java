/*
 * Shows a single web page in a WebView inside an action-bar activity. onCreate configures the
 * WebView and then shows the first available of three sources: a bundled asset page named by an
 * intent extra, the history saved in the instance bundle, or a start URL from a string resource. A
 * view client shares progressVisible and refreshItem with the menu code, so a spinner on the
 * refresh item covers http and https loads even if the menu is built mid-load. A download listener
 * asks before passing a URL to StorageHelper. Lifecycle callbacks forward to ActivityHooks and
 * pause or resume the WebView and cookie syncing.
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

public class Website181298 extends SherlockActivity 
{
	/**
	 * Stays null until onCreateOptionsMenu runs, so page callbacks that arrive earlier can only
	 * record progressVisible and the spinner is drawn once the menu exists.
	 */
	private MenuItem refreshItem = null;
	/**
	 * Filled in by onCreate and read again by onStart, which reapplies it each time the activity
	 * becomes visible.
	 */
	int navigationMode = -1;
	/**
	 * Set from the layout in onCreate; onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run.
	 */
	WebView webView;
	private int savedPosition = -1;	
	
	boolean offlineMode = false;
	/**
	 * True from an http or https onPageStarted until the next onPageFinished; onCreateOptionsMenu
	 * reads it to restore the spinner when the menu is built during a load.
	 */
	boolean progressVisible = false;
	/**
	 * Read only in onCreate, before the settings are applied; while it is false the WebView keeps
	 * its default geolocation setting.
	 */
	boolean geolocationEnabled = false;
	/**
	 * One switch for four settings in onCreate: built-in zoom controls, zoom support, overview
	 * mode and wide viewport.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Reached through the default key handling, which onKeyDown skips while the WebView still has
	 * an earlier page to go back to.
	 */
	@Override
	public void onBackPressed() 
	{
		ActivityHooks.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * The view client also calls ActivityHooks.onStart after every finished page, so the hook runs
	 * many times per visible period, not once.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		ActivityHooks.onStart(this);
		ActionBarHelper.applyNavigationMode(getSupportActionBar(), navigationMode);
	}

	@Override
	protected void onStop ()
	{
		super.onStop();
		
		ActivityHooks.onStop();
	}

	/**
	 * Order matters: the content view is set before findViewById and getSupportActionBar, and the
	 * clients, settings and listener are attached before any load so the first page already uses
	 * them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website181298);
	
		// The navigation mode is computed once per instance; -1 means it has not been set yet.
		if (navigationMode == -1) navigationMode = ActionBarHelper.getNavigationMode(this);
		
		ActionBar actionBar = getSupportActionBar();
		// With no action bar both helper calls are skipped; onStart still passes whatever
		// getSupportActionBar returns to applyNavigationMode.
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.setNavigationMode(actionBar, navigationMode);
		}
		
		//Start cookie manager
		CookieSyncManager.createInstance(this);
		
		//Intialise the webview for the activity
		webView = (WebView)findViewById(R.id.webView1);
		// The chrome client is installed before the geolocation setting below so its prompt hook
		// is in place whenever geolocation is turned on.
		webView.setWebChromeClient(new Website181298ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// With a WebViewClient set, link navigation stays in this WebView, and page start and
		// finish events reach the spinner logic.
		webView.setWebViewClient(new Website181298ViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);		
		
		webView.getSettings().setDatabaseEnabled(true); 
		// Points database storage at the app's private databases directory built from the package
		// name, /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	
		// DOM storage lets pages use localStorage and sessionStorage.
		webView.getSettings().setDomStorageEnabled(true); 
	
		// setPluginState exists only from API level 8, so the version check keeps older devices
		// from calling a missing method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{ 
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Overview mode with a wide viewport lays the page out at its declared width and starts
		// zoomed out to fit the screen.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);		
		
		webView.setDownloadListener(new Website181298DownloadListener());
		
		// The empty default covers a null intent; getStringExtra can still set null, which the
		// test below also handles.
		String navigationPage = "";
		
		// Read the intent data
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage =  intent.getStringExtra("com.zalmenex.nznews.NAVIGATION_PAGE");	
		}

		// A non-empty extra wins over saved state, so a recreated activity whose intent still
		// carries the extra reloads that asset page instead of restoring its history.
		if (navigationPage != null && !navigationPage.equals(""))
		{			
			webView.loadUrl("file:///android_asset/Website181298" + navigationPage);
		}
		else if (savedInstanceState != null)
		{
			// Brings back the back and forward list that onSaveInstanceState wrote into the
			// bundle.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// With no extra and no saved state, the start URL comes from a string resource.
			webView.loadUrl(getString(R.string.Website181298_webview_content));
		}  

		// Initialise the activity
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		
		ActivityHooks.setupAnimation(this, contentLayout, AnimationType.NONE);
		
		AnalyticsHelper.start(this);		
	}
		
    /**
     * Id 0 is the only dialog built here, by DialogFactory; any other id goes to the Activity
     * default, which returns null for ids it does not know.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
    	
        switch(id) 
        {
	        case 0:
	        	dialog = DialogFactory.createDialog(this);
	        	break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;        
        }

        return dialog;
    }    

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	   super.onSaveInstanceState(outState);
	   // The WebView history is written beside the window state. onCreate restores it when the
	   // intent names no page.
	   webView.saveState(outState);
	}
		
	/**
	 * WebView.onResume is looked up by name, so where that public method is absent the call is
	 * skipped instead of failing; cookie syncing restarts before the hooks run.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		ActivityHooks.onResume(this);
	}
	
	/**
	 * The hooks run before the superclass pause; the WebView pause and the cookie sync stop come
	 * after it, the reverse of the order in onResume.
	 */
	@Override
	protected void onPause() 
	{
		ActivityHooks.beforePause();
		ActivityHooks.onPause(this);
	
		super.onPause();
		
		// Pause the WebView's content
		callWebViewMethod("onPause");		

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() 
	{
		ActivityHooks.onDestroy(this);
		
	    super.onDestroy();
	}
	
    /**
     * Both menu resources inflate into one menu, so the refresh item may come from either; if
     * neither has it, findItem gives null and the show and hide helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {   	
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);	
    	inflater.inflate(R.menu.default_options_menu, menu);

        // We need a reference to the refresh item to allow it to be shown and hidden when active
        refreshItem = menu.findItem(R.id.refresh);
        
        if (progressVisible) showRefreshProgress();
 
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * The indeterminate progress layout replaces the item's normal icon until hideRefreshProgress
	 * clears the action view.
	 */
	protected final void showRefreshProgress() 
	{
		if (refreshItem != null) refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	protected final void hideRefreshProgress() 
	{
		if (refreshItem != null) refreshItem.setActionView(null);
	}
	
    /**
     * Refresh reloads the page, which fires onPageStarted and brings the spinner back for http and
     * https pages; other items try ActionBarHelper first and reach the superclass only when it
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = true;
        
        switch (item.getItemId()) 
        {        
        	case R.id.refresh:
        		if (webView != null) webView.reload();
               	break;
        	default:
        		if (!ActionBarHelper.onOptionsItemSelected(this, item))
        		{
        			handled = super.onOptionsItemSelected(item);
        		}
        		break;
        }       
        
        return handled;
    }    
   
    /**
     * Back walks the WebView history and consumes the key while there is an earlier page; with
     * none left, the default handling runs and onBackPressed can finish the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
    	{
    		webView.goBack();
    		
    		handled = true;
    	}
    	else
    	{
    		handled = super.onKeyDown(keyCode, event);
    	}
    	
    	return handled;
    }  
    
	// Calls a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String methodName)
	{
		// getMethod finds only public methods, inherited ones included; exceptions thrown by the
		// invoked method arrive wrapped in InvocationTargetException and are dropped like the
		// lookup failures.
		if (webView != null)
		{
			try 
			{
			    Method method = WebView.class.getMethod(methodName);
			    method.invoke(webView);
			} 
			catch (NoSuchMethodException ignore) 
			{
			    // ignore
			}
			catch (IllegalAccessException ignore) 
			{
				// ignore
			} 
			catch (InvocationTargetException ignore) 
			{
				// ignore
			}
		}
	}
	
	/**
	 * Turns page start and finish events into the spinner state shared with the menu code.
	 */
	private class Website181298ViewClient extends WebViewClient
	{
	    @Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) 
		{
	    	// Do nothing on form resubmission
		}
		
		@Override
		public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event)
		{
			return false; // pass every key event to default handler
		}		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (url.startsWith("http:") || url.startsWith("https:"))
			{
				showRefreshProgress();
				
				progressVisible = true;
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * Clears the spinner for every finished URL, whatever its scheme, then runs the
		 * ActivityHooks start hook again after each page load.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			
			hideRefreshProgress();
			
			progressVisible = false;
						
			ActivityHooks.onStart(Website181298.this);
		}
	}
	
	/**
	 * The geolocation override only calls the superclass, so prompts get the WebChromeClient
	 * default handling.
	 */
	private class Website181298ChromeClient extends WebChromeClient 
	{
		//  geolocationEnabled required to be true for this hook to work
	    @Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) 
		{
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}	   
	}
	
	/**
	 * Only the URL is used; user agent, content disposition, MIME type and length are ignored.
	 */
	private class Website181298DownloadListener implements DownloadListener
	{
	    @Override
		public void onDownloadStart(String url, String userAgent, 
				String contentDisposition, String mimetype, long contentLength) 
		{
	        // The confirmation appears only when StorageHelper.isExternalStorageWritable() returns
	        // true; otherwise the download request is dropped without any message.
	        if (StorageHelper.isExternalStorageWritable())
			{		
		    	// Confirm the download
		    	confirmDownloadDialog(url);
			}
		}
	
		/**
		 * setCancelable(false) stops back or an outside touch from dismissing the dialog, so one
		 * of the two buttons has to be chosen.
		 */
		private void confirmDownloadDialog(String url) 
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website181298.this);
 
 			alertDialogBuilder.setTitle("Download file");
 
			alertDialogBuilder
				.setMessage("Do you want to download and save the file?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{					
						// Only this button passes the URL on, with the activity as the context for
						// the download.
						StorageHelper.download(Website181298.this, url);
					}
				})
				.setNegativeButton("No",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						// Closes the dialog with nothing downloaded.
						dialog.cancel();
					}
				});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
		}	
	}	
}
