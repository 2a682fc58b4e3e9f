/*
 * Hosts a WebView that opens a bundled asset page named by an intent extra, restored state, or a
 * configured start URL, and keeps the user inside the app for ordinary web pages. UrlWebViewClient
 * decides for each navigation whether the WebView loads it or another app receives it. It records
 * the last routed URL in lastUrl so that a later about:blank navigation can replay it. Load
 * failures of the current page swap in about:blank and offer a retry dialog. ChromeClientImpl
 * answers geolocation prompts, parking the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult settles a runtime permission request. Lifecycle methods pause and
 * resume the WebView and cookie syncing and keep the resumed flag that gates dialogs.
 */
package com.ixlerel.dev500880.app768176;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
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

/**
 * Activity that shows one WebView and wires its clients, settings, menu, Back key and lifecycle
 * together through the shared fields below.
 */
public class Website_1591040062_d7ea0efd67 extends AndromoActivity {

    /**
     * -1 is a sentinel meaning "not yet resolved"; onCreate fills it from AppInfo only while it
     * still holds -1.
     */
    int appLabelResId = -1;
    /**
     * Last non-blank URL that started loading. handleLoadError uses it to tell a main-page failure
     * from a subresource failure, and Retry and the refresh item reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    MenuItem refreshMenuItem;
    WebView webView;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUri and, with other
     * non-internal links, go out through IntentFactory.toExternal.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * progress spinner if the menu is built mid-load.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending geolocation answer, held while a permission request or rationale dialog is open. It
     * is cleared once the permission result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so one helper is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation failures are silently swallowed, and nothing happens once webView is null, such
     * as after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                //ignore
            }
            catch (IllegalAccessException e) {
                //ignore
            }
            catch (InvocationTargetException e) {
                //ignore
            }
        }
    }

    /**
     * WebChromeClient that answers geolocation prompts and grows Web SQL database quotas.
     */
    final class ChromeClientImpl extends WebChromeClient {

        /**
         * With geolocation disabled the origin is denied outright. With both permissions already
         * granted it is allowed at once. Otherwise the callback is stored, and the runtime request
         * is made either directly or after a rationale dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website_1591040062_d7ea0efd67.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website_1591040062_d7ea0efd67.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the grant is not retained, so the WebView
                    // asks again for this origin on later prompts.
                    callback.invoke(origin, true, false);
                }
                else {
                    // Kept so the answer can be given later, from onRequestPermissionsResult or
                    // from the dialog buttons.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // True when the user has denied either permission before without choosing not
                    // to be asked again; only then is the explanatory dialog shown first.
                    final boolean showRequestPermissionRationale
                        = ActivityCompat.shouldShowRequestPermissionRationale(Website_1591040062_d7ea0efd67.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1591040062_d7ea0efd67.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showRequestPermissionRationale) {
                        ActivityCompat.requestPermissions(Website_1591040062_d7ea0efd67.this, locationPermissions,
                            1);
                    }
                    else {
                        String locationPermissionRequest =
                            getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button returns without answering the page, because
                                // onRequestPermissionsResult answers it later. The negative button
                                // denies immediately.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1591040062_d7ea0efd67.this, locationPermissions,
                                            1);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by Back or an outside tap also denies, so the page
                        // is not left waiting for an answer.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website_1591040062_d7ea0efd67.this)
                            .setMessage(locationPermissionRequest)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(final String url, final String dbName, final long quota, final long estimatedDatabaseSize
            , final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size of the database that ran out, rather than the total.
            // For example, a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * WebViewClient that routes navigations, tracks loading state for the refresh item and
     * recovers from load errors and renderer crashes.
     */
    final class UrlWebViewClient extends WebViewClient {

        /**
         * URL most recently routed, whether loaded here or sent to another app. It starts empty,
         * and the about:blank branch of handleUri replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so failures of images or scripts at
         * other URLs are ignored. The page is replaced by about:blank, and the dialog is skipped
         * while the activity is paused or finishing.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // onPageStarted ignores about:blank, so currentUrl keeps the failing URL for
                // Retry. onPageFinished then clears history once the blank page is done.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder
                        (Website_1591040062_d7ea0efd67.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage
                        ("Please check your connection and try again.");
                    builder.setPositiveButton
                        ("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // currentUrl still names the failed page here, so Retry reloads
                                // that page and not the blank placeholder.
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                    builder.setNegativeButton
                        ("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    builder.create
                        ().show();
                }
            }
        }

        /**
         * Request-based overload used on newer platforms; both overloads funnel into handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // lastUrl records the value as given.
            if (url != null && !url.equals("")) {
                return handleUri(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * about:blank is excluded so the error placeholder never overwrites the URL that refresh
         * and Retry reload.
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // Swaps the refresh item for a spinner; onPageFinished removes it again.
            refreshOptionsMenu();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshMenuItem != null) {
                // A null action view restores the normal refresh icon.
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Flushes cookies to persistent storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // After the error placeholder, clearing history leaves canGoBack false, so onKeyDown
            // lets Back fall through to the activity instead of stepping through the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        /**
         * Older error callback; both error overloads pass the failing URL as a string to
         * handleLoadError.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the crashed WebView. Returning true tells the system the app handled
         * the crash, so the process is not killed. The lifecycle, menu and key handlers here
         * null-check webView afterwards.
         */
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, and
         * false to let the WebView load it. Checks run in this order: external schemes, tel, sms
         * or smsto (only when externalUrlHandling is off), mailto, geo, market, vnd.youtube, the
         * externalUrlHandling branch, the webkit asset URL, about:blank, and then a normal load.
         * For example, "mailto:x@y" is prepared and sent to ACTION_VIEW, and true is returned even
         * when no mail app exists.
         */
        private boolean handleUri(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Any scheme UrlUtils marks external is handed to IntentHelper. A failed open only
            // shows a toast; either way the WebView does not load it.
            if (UrlUtils.isExternalScheme(uri)) {
                if (!IntentHelper.openUri(Website_1591040062_d7ea0efd67.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                            UrlUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT)
                        .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // special handling for custom URLs / URL schemes
            if ("tel".equals(scheme)) {
                // The number is normalized before preparation. ACTION_DIAL opens the dialer with
                // the number filled in without placing the call.
                final Uri phoneUri = IntentFactory.prepare(UrlUtils.normalizePhone(uri), 5432);
                startIntentWithToast(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = IntentFactory.prepare(uri, 5432);
                // Returns true whatever launchIntent reports, since its failure already produced a
                // toast.
                launchIntent(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                final Uri emailUri = IntentFactory.prepare(uri, 5418);
                startIntentWithToast(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                final Uri mapUri = IntentFactory.prepare(uri, 5418);
                startIntentWithToast(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                final Uri marketUri = IntentFactory.prepare(uri, 5432);
                startIntentWithToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                final Uri youTubeUri = IntentFactory.prepare(uri, 5383);
                startIntentWithToast(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalUrlHandling) {
                Uri intentUri = null;
                try {
                    if (!UrlUtils.isInternal(uri)) {
                        intentUri = IntentFactory.toExternal(uri);
                        final String processedUri = intentUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), processedUri);
                        }
                        catch (final ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                        }
                        lastUrl = processedUri;
                        return true;
                    }
                    else {
                        lastUrl = url;
                        return false;
                    }
                }
                catch (final Exception ex) {
                    // For an internal URI the toast shows a shortened display string, then control
                    // drops to the final return true below, so the WebView does not load it.
                    if (UrlUtils.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                UrlUtils.shorten(UrlUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT)
                            .show();
                    }
                    else {
                        // When conversion succeeded before the failure, the converted URI is shown
                        // and remembered instead of the original.
                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                    UrlUtils.toDisplayString(intentUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                            lastUrl = intentUri.toString();
                            return true;
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                    UrlUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                            lastUrl = url;
                            return true;
                        }
                    }
                }
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is loaded by the WebView without touching lastUrl.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last request: custom schemes are handled again, anything else is reloaded
                final Uri lastRequest = Uri.parse(lastUrl);
                if (lastRequest != null) {
                    final String lastScheme = lastRequest.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                        || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUri(view, lastRequest);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Ordinary page: recorded, then loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the target in lastUrl before trying, so an about:blank navigation can repeat it
         * even if launching fails. Any exception gives a toast when the resource id is non-zero
         * and a false result, which the callers in handleUri ignore.
         */
        private boolean startIntentWithToast(final String intentAction, final Uri data, final int toastTextResId) {
            lastUrl = data.toString();
            try {
                final Intent intent = new Intent(intentAction, data);
                startActivity(intent);
                return true;
            }
            catch (final Exception ex) {
                if (toastTextResId != 0) {
                    Toast.makeText(getApplicationContext(),
                        toastTextResId,
                        Toast.LENGTH_SHORT)
                        .show();
                }
                return false;
            }
        }

        /**
         * Like startIntentWithToast, except the intent comes from IntentHelper.createIntent using
         * the URI and its scheme, and a failure always shows the fixed "no app found" toast.
         */
        private boolean launchIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (final Exception ex) {
                Toast.makeText(getApplicationContext(),
                    R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT)
                    .show();
            }
            return false;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1591040062_d7ea0efd67_activity_title);
    }

    /**
     * Clients are attached before the first load so that navigation is already routed. The page
     * chosen is an explicit navigation extra first, then saved state, then the configured start
     * URL.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        setToolbarTitle(R.string.Website_1591040062_d7ea0efd67_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go in the app's private databases directory, named from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These two settings exist only on Lollipop and later: mixed HTTP content is allowed in
        // compatibility mode, and third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled, pinch zoom works with the on-screen buttons hidden, and wide-viewport
        // with overview mode fits the page to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to whatever app views that URL and MIME type. With no such app,
        // IntentHelper.openUrl gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                        final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException anf) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        final Intent intent = getIntent();
        String targetPage = "";
        if (intent != null) {
            // The extra may be absent and return null, which the next check treats like an empty
            // value.
            targetPage = intent.getStringExtra("com.ixlerel.dev500880.app768176.NAVIGATION_PAGE");
        }
        if (targetPage != null && !targetPage.equals("")) {
            final String pagePath = "file:///android_asset/Website_1591040062_d7ea0efd67" + targetPage;
            webView.loadUrl(pagePath);
        }
        else {
            // An explicit target page wins over restored history; saved state is used only when no
            // target is given.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website_1591040062_d7ea0efd67_webview_content));
            }
        }

        AdManager.showContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return helper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The null check covers a WebView already destroyed by onRenderProcessGone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the back and forward list into the bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    /**
     * Pauses WebView processing, stops cookie syncing and clears resumed so load errors no longer
     * raise dialogs while in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Mirrors onPause: resumes the WebView and cookie syncing, and re-enables error dialogs.
     */
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap this item's action view between the spinner and the
        // icon.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            refreshOptionsMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view; it does nothing until the
     * menu exists.
     */
    protected final void refreshOptionsMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload because after an error the WebView shows
                    // about:blank, so reload would only reload the placeholder.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Back steps through WebView history first and leaves the activity only when there is nothing
     * to go back to.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles only request code 1 with a pending callback. Permission counts as granted only if
     * the result array is non-empty and every entry is granted, so [GRANTED, DENIED] gives false
     * and an empty array from a cancelled request gives false. The pending pair is cleared so a
     * later result cannot answer it twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // If request is cancelled, the result arrays are empty.
            boolean hasPermission = false;
            if (grantResults.length > 0) {
                hasPermission = true;
                for (final int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, hasPermission, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
