/*
 * Drives the website screen through its WebView. open reaches the screen from the launcher with an
 * optional NAVIGATION_PAGE extra, then keeps the WebView and the WebViewClient the screen
 * installed. The tests then call that client's callbacks directly, in the order a real WebView
 * would: page started and finished, errors, and link overrides. They read what the screen did from
 * the ShadowWebView, its toasts, dialogs and started intents. No @Before exists here, so every
 * test begins with open, which also binds the services.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {

    /**
     * Only handed to the client's callbacks and compared with what the shadow recorded.
     */
    private static final String PAGE = "http://127.0.0.1:9/guide/index.html";

    private Website_1591040062_d7ea0efd67 screen;
    private WebView webView;
    /**
     * The WebViewClient the screen installed, read from the shadow so tests can call its callbacks
     * by hand.
     */
    private WebViewClient client;

    /** Opens the website screen as a user does: the launcher, then its entry; page is the NAVIGATION_PAGE extra. */
    private void open(String page) {
        // Each open rebinds, so a test that opens the screen twice gets fresh service instances
        // for the second screen.
        TestServices.bindRealServices();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(Website_1591040062_d7ea0efd67.class);
        list.performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Without the extra the screen loads its default page; with "/about.html" it loads that
        // file from its own asset folder, as the first test checks.
        if (page != null) {
            started.putExtra("com.ixlerel.dev500880.app768176.NAVIGATION_PAGE", page);
        }
        screen = Robolectric.buildActivity(Website_1591040062_d7ea0efd67.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    @Test
    public void loadsItsPageRefreshesShowsProgressAndGoesBack() {
        open("/about.html");
        assertEquals("file:///android_asset/Website_1591040062_d7ea0efd67/about.html", web().getLastLoadedUrl());

        open(null);
        // With no extra, the default web page is loaded.
        assertEquals("https://example.com/", web().getLastLoadedUrl());
        // These are settings the screen applied itself while it was created.
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // No page has started yet: refresh reloads what the WebView holds.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // No page had started, so refresh called reload exactly once.
        assertEquals(1, web().getReloadInvocations());

        // The refresh item's action view marks a load in progress: onPageStarted sets it and
        // onPageFinished clears it.
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, PAGE);
        assertNull(refresh.getActionView());
        // The blank page is never the current page: refresh loads the real one again.
        client.onPageStarted(webView, "about:blank", null);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertEquals(PAGE, web().getLastLoadedUrl());
        // The reload count is still 1: this refresh loaded PAGE by its URL instead.
        assertEquals(1, web().getReloadInvocations());

        // Back steps back in history while the WebView can, and finishes the screen only when it
        // cannot.
        web().setCanGoBack(true);
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(screen.isFinishing());
        web().setCanGoBack(false);
        pressBack();
        assertTrue(screen.isFinishing());

        // A renderer that died takes the WebView with it: Back then leaves the screen.
        open(null);
        web().setCanGoBack(true);
        // The detail argument is null; after this, canGoBack being true no longer keeps the screen
        // open.
        client.onRenderProcessGone(webView, null);
        pressBack();
        assertTrue(screen.isFinishing());
    }

    private void pressBack() {
        // Both events are sent because an Activity acts on Back when the up event follows a
        // tracked down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linkSchemesStartTheirIntentsOrToastWhenNoAppTakesThem() {
        open(null);
        // The data may differ from the link. tel loses its dash. sms keeps only the number, with
        // the plus encoded as %2B, and its body moves into an extra.
        String[][] links = {
            // link, action, data of the started intent
            {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100"},
            {"sms:+15550100?body=Hi%20there", Intent.ACTION_SENDTO, "sms:%2B15550100"},
            {"smsto:5550101", Intent.ACTION_SENDTO, "smsto:5550101"},
            {"mailto:team@example.com", Intent.ACTION_VIEW, "mailto:team@example.com"},
            {"geo:52.5,13.4?q=Berlin", Intent.ACTION_VIEW, "geo:52.5,13.4?q=Berlin"},
            {"market://details?id=com.example.app", Intent.ACTION_VIEW, "market://details?id=com.example.app"},
            {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ"},
            {"spotify:track:42", Intent.ACTION_VIEW, "spotify:track:42"},
        };
        List<Intent> intents = new ArrayList<>();
        for (String[] link : links) {
            // true means the screen handled the link, so the WebView does not load it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
            intents.add(started);
        }
        // The sms query's body, with %20 decoded to a space, arrives in the sms_body extra.
        assertEquals("Hi there", intents.get(1).getStringExtra("sms_body"));
        // Web pages load in the WebView; an empty link is swallowed.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        // Neither of the two calls above started an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        Application app = RuntimeEnvironment.getApplication();
        // From here on, startActivity throws ActivityNotFoundException for any intent that no
        // registered activity resolves, so each link takes its failure path.
        shadowOf(app).checkActivities(true);
        List<String> toasts = new ArrayList<>();
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // The toasts arrive in link order; each scheme has its own message, and the spotify one
        // names the link.
        assertEquals(Arrays.asList(
            "No dialer is available",
            "No app found to open the link",
            "No app found to open the link",
            "No email clients are configured",
            "No app found to open the map location",
            "No app found to open the market link",
            "No app found to open the link",
            "Failed to open spotify:track:42"), toasts);
    }

    @Test
    public void aboutBlankReplaysTheLastRequest() {
        open(null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The mailto fails, shows the first toast, and becomes the last request.
        client.shouldOverrideUrlLoading(webView, "mailto:team@example.com");
        assertEquals(1, ShadowToast.shownToastCount());
        // about:blank repeats the last request, so the mailto fails again with the same toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No email clients are configured", ShadowToast.getTextOfLatestToast());

        // PAGE replaces the mailto as the last request, even though the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // This time about:blank loads PAGE, and no further toast appears.
        assertEquals(PAGE, web().getLastLoadedUrl());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void failedPageShowsNoConnectionDialogAndRetryLoadsItAgain() {
        open(null);
        client.onPageStarted(webView, PAGE, null);
        // A failed image of the page is ignored.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR", "http://127.0.0.1:9/guide/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        // Still the default page: the image's error loaded nothing.
        assertEquals("https://example.com/", web().getLastLoadedUrl());

        // An error for the page itself makes the screen load about:blank in its place.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR", PAGE);
        assertEquals("about:blank", web().getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        // By the time the blank page finished, the history had been cleared, so Back cannot return
        // to the failed page.
        assertTrue(web().wasClearHistoryCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry loads the page that failed, not the blank one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, web().getLastLoadedUrl());
    }

    @Test
    public void geolocationPromptIsRefused() {
        open(null);
        final List<Object> answers = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
            (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain)));
        // Both allow and retain are false, and no dialog asked the user.
        assertEquals(Arrays.<Object>asList("https://maps.example.com", false, false), answers);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadOpensViewerForItsTypeOrTheUrl() throws Exception {
        open(null);
        String file = "http://127.0.0.1:9/guide/manual.pdf";
        // From here on, only the activities registered below resolve; the browser accepts any http
        // VIEW intent that carries no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, links);

        // No viewer for PDF files: the link itself is opened.
        web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 2048);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(file, started.getDataString());
        // The fallback intent has no MIME type, which is what lets the browser's typeless filter
        // match it.
        assertNull(started.getType());

        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Reader");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("http");
        pdf.addDataType("application/pdf");
        // A reader for application/pdf over http now resolves.
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(reader, pdf);
        web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 2048);
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(file, started.getDataString());
        // With a viewer for its type available, the intent keeps the download's MIME type.
        assertEquals("application/pdf", started.getType());
    }
}
