/*
 * Shows one web page in an activity, setting up a WebView at creation and loading its first page
 * from an intent extra, from saved state or from a string resource. A WebViewClient inner class
 * routes each navigation, handing dial, SMS, mail, map, store, video and intent links to other
 * apps. A WebChromeClient inner class answers storage-quota and location prompts. Both inner
 * classes share the activity's fields: lastPageUrl and pageLoading drive the refresh item and the
 * retry dialog, and geoCallback with geoOrigin hold a pending location prompt until the permission
 * result arrives. The back key walks the WebView history before leaving the activity.
 */
package com.mivorio.dev603083.app924877;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage866192 extends MivorioActivity {
	
	/**
	 * Set in onCreate. onSaveInstanceState and onKeyDown use it directly, so they assume onCreate
	 * has already run.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * The value -1 marks it as unset, and onCreate fills it only while it still holds -1.
	 */
	int versionCode = -1;
	/**
	 * URL of the last page whose load started, skipping about:blank. The refresh item, the error
	 * check and the Retry button all use it.
	 */
	private String lastPageUrl;
	/**
	 * True between onResume and onPause. The error dialog is built only while it is true.
	 */
	private boolean resumed;
	private int pendingValue = -1;
	/**
	 * When true, sms links are not given their own handling, and any other URL that is not special
	 * is passed to an external app instead of being loaded here.
	 */
	private boolean externalUrlMode = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. A menu created in the middle of a load
	 * reads it so it can show the spinner at once.
	 */
	private boolean pageLoading = false;

	/**
	 * Read once at creation to turn on WebView geolocation, and again on each prompt. When false,
	 * every origin is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for zoom support, built-in zoom gestures, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * This callback and geoOrigin are stored when a location prompt needs runtime permission.
	 * onRequestPermissionsResult invokes the callback and then sets both back to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Requested together under request code 1, the code that onRequestPermissionsResult checks.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so all instances share it. Only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
	
	/**
	 * onResume and onPause call this with "onResume" and "onPause". It does nothing before
	 * onCreate has set webView.
	 */
	private void callWebViewMethod(String name) {
		// invoke a no-argument WebView method by reflection, ignoring it when unavailable
		if(webView != null) {
			try {
			    Method m = WebView.class.getMethod(name);
			    m.invoke(webView);
			} catch (NoSuchMethodException e) {
			    // Ignored
			} catch (IllegalAccessException e) {
			    // Ignored
			} catch (InvocationTargetException e) {
			    // Ignored
			}
		}
	}
	
	
	/**
	 * Supplies the layout that must contain webView1 and contentAdLayout, which onCreate looks up.
	 */
	@Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// versionCode starts at -1 and is fetched from AppConfig only while it is still unset.
		if(versionCode == -1) {
			versionCode = AppConfig.getVersionCode(Custompage866192.this);
		}
		
		setToolbarTitle(R.string.Custompage866192_activity_title);

		// Creates the sync manager that onResume, onPause and onPageFinished later get through
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		// The chrome client answers database-quota and location prompts for this view.
		webView.setWebChromeClient(new CustomWebChromeClient());

		// The setting is applied only here, so changing the field later does not change this
		// WebView.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());

		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points at the app's private data folder. For a package named p this is
		// "/data/data/p/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content and third-party-cookie calls exist only from Lollipop on, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view the URL with its MIME type. If no
		// activity resolves it, the same URL is opened through IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException activityNotFound) {
		        	IntentUtils.openUrl(webView.getContext(), url);
		        }
		    }
		});

		// open the start page
		String startPage = "";

		final Intent intent = getIntent();
		if(intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev603083.app924877.NAVIGATION_PAGE");
		}

		if(startPage != null && !startPage.equals("")) {
			webView.loadUrl("file:///android_asset/Custompage866192" + startPage);
		} else
		if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage866192_webview_content));
		}

        // onDelayedAdLoad repeats this same call into the same layout.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(Custompage866192.this, adLayout, AdConfig.Placement.CONTENT);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can swap its action view between the spinner and nothing.
        refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			// display the wait spinner
			startRefreshIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
    	switch(item.getItemId()) {
        case R.id.refresh:
        	if(webView != null) {
        		// Reloads lastPageUrl rather than the current page, because after a load error the
        		// view shows about:blank. reload() is used only when no page has started yet.
        		if(lastPageUrl != null) {
            		webView.loadUrl(lastPageUrl);
            	} else {
            		webView.reload();
            	}
        	}
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
    	}
    }
	
	
	
	/**
	 * Writes the WebView back/forward list into the bundle that onCreate passes to restoreState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the state of the WebView
		webView.saveState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		// Lets handleLoadError know the activity is in the foreground.
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}
		
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same ad call as in onCreate, repeated when a delayed load is signalled.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(Custompage866192.this, adLayout, AdConfig.Placement.CONTENT);
    }

	/**
	 * Decides for each navigation whether the WebView loads it or the app handles it. lastUrl
	 * records the last URL that was routed, so an about:blank navigation can replay it.
	 */
	private final class CustomWebViewClient extends WebViewClient {

		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			// Returning true with an empty or null URL means the WebView loads nothing.
			if(url == null || url.equals("")) {
				// remember last url, so we can go back to a previous "about:blank" url; a null one is
				// kept as "", which the "about:blank" branch can parse
				lastUrl = "";

				return true;
			}

			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Overload used on newer platforms. Both overloads reach handleUrl, but only the string
		 * form checks for an empty URL.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the app has dealt with the URI, so the WebView skips it, and false to
		 * let the WebView load it. Checks run in this order: intent scheme, tel, sms, mailto, geo,
		 * market, vnd.youtube, external mode, the asset error page, about:blank, then the default.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {

			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Opened with a matching app, or a toast if that fails. lastUrl records the URI either
			// way.
			if (UriUtils.isIntentScheme(uri)) {
				if (!IntentUtils.openWithApp(Custompage866192.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer with the number filled in rather than placing a call.
				openExternal(Intent.ACTION_DIAL, IntentBuilder.build(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Goes through the two-argument openExternal, which builds the intent with
			// IntentUtils.buildSmsIntent.
			if (!externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternal(IntentBuilder.build(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				openExternal(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				openExternal(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				openExternal(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				openExternal(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// URIs that cannot be supported are left to the WebView by returning false. Any other
			// URI is converted to an intent URI and opened. If no app is found, a toast is shown
			// but the method still returns true.
			if (externalUrlMode) {

				Uri intentUri = null;
				String intentUrl = null;

				try {
					if (UriUtils.isUnsupported(uri)) {
						lastUrl = url;
						return false;
					}

					intentUri = IntentBuilder.toIntentUri(uri);
					intentUrl = intentUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException activityNotFound) {
						// there is no application installed to open external URLs
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = intentUrl;
					return true;

				} catch (Exception e) {
					// Every path through this catch returns true, so the failing URL is never
					// loaded in the view. lastUrl gets the converted URL when conversion
					// succeeded, and the original otherwise.
					if (UriUtils.isUnsupported(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true; // swallow
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true; // swallow
				}
			}

			// Returns before lastUrl is updated, so a link on the built-in error page does not
			// replace the remembered URL.
			if ("file:///android_asset/webkit/".equals(url)) {
				// don't process links to default error pages
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url)) {
				boolean restoreFromLast = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						restoreFromLast = true;
					}
				}
				if (restoreFromLast) {
					handleUrl(view, lastUri);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;
			}

			lastUrl = url;
			return false;
		}

		private boolean openExternal(final String action, final Uri uri, final int errorMessageRes) {

			// Recorded before the launch attempt, so even a failed launch can be replayed from
			// about:blank. An errorMessageRes of 0 suppresses the toast.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;

			} catch (Exception e) {
				// no application installed to handle this link
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean openExternal(final Uri uri, final String scheme) {

			// Recorded first for the same replay reason as in the other overload.
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.buildSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				// no application installed to process this sms link
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Both onReceivedError overloads feed one handler. It compares the failing URL with
		 * lastPageUrl, so only a failure of the page itself reacts, not a failure of one of its
		 * resources.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();

			handleLoadError(view, failingUrl);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Clears the loading flag and the spinner, then flushes cookies to storage.
			pageLoading = false;

			// stop the wait spinner
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			CookieSyncManager.getInstance().sync();

			// clear the page history when the page is "about:blank"
			if(url.equals("about:blank")) {
				// Clearing history once the blank replacement page is shown means the back key
				// cannot return to it.
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// about:blank is skipped so that refresh and Retry still point at the real page after
			// an error swap.
			if(!url.equals("about:blank"))
				lastPageUrl = url;

			pageLoading = true;

			// display the wait spinner
			startRefreshIndicator();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		private void handleLoadError(final WebView view, final String failingUrl) {
			// Swaps the failed page for about:blank. lastPageUrl keeps the failed URL, so Retry
			// reloads it. The dialog is built only while the activity is resumed and not
			// finishing.
			if(lastPageUrl != null && lastPageUrl.equals(failingUrl) ) {
				view.loadUrl("about:blank");

				if(resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage866192.this);

					// Setting Dialog Title
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");

					dialogBuilder.setPositiveButton(
							"Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if(lastPageUrl != null) {
										view.loadUrl(lastPageUrl);
									}
								}
							}
					);

					// Setting Negative "Cancel" Button
					dialogBuilder
							.setNegativeButton(
									"Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

					dialogBuilder.create().show();
				}
			}
		}
	}
	
	/**
	 * Answers storage-quota and location prompts coming from pages.
	 */
	private final class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Outcomes: disabled means deny at once; both permissions already granted means allow;
			// otherwise store the callback and ask, showing a rationale dialog first when the
			// system says to. The final false means the WebView does not remember the decision.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage866192.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage866192.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// we already have permissions to use the geolocation system
					callback.invoke(origin, true, false);
				} else {
					// A second prompt that arrives before an answer overwrites the stored one.
					geoCallback = callback;
					geoOrigin = origin;

					final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage866192.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage866192.this, Manifest.permission.ACCESS_COARSE_LOCATION);

					if (showRationale) {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage866192.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny and Cancel answer the prompt but leave the stored
										// fields set. Only onRequestPermissionsResult sets them to
										// null.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage866192.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Custompage866192.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from an array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable( Custompage866192.this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Custom Page";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage866192_activity_title);
	}

    /**
     * Handles only request code 1 while a prompt is pending. Location is allowed only when there
     * is at least one result and every result is granted. An empty result array denies. Any other
     * request is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        boolean handled = false;
		if (requestCode == 1) {
			if (geoCallback != null && geoOrigin != null) {
				boolean allowed = true;
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allowed = false;
							break;
						}
					}
				} else {
					allowed = false;
				}
				geoCallback.invoke(geoOrigin, allowed, false);
				geoCallback = null;
				geoOrigin = null;

				handled = true;
			}
		}
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Uses webView directly, so it relies on onCreate having set it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the refresh_progress layout in the item. onPageFinished sets the action view back to
	 * null.
	 */
	protected final void startRefreshIndicator() {
		if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
}
