/*
 * Drives WebViewActivity and TitledWebViewActivity through the clients the fragment installs. The
 * tests check loading, titles, the error view and pull to refresh. They also check how links of
 * each scheme are handled: opened in a new activity, passed to another app, loaded in place or
 * ending the activity.
 */
package com.jalvenex.tqdd;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.jalvenex.tqdd.activity.TitledWebViewActivity;
import com.jalvenex.tqdd.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends WebViewTestBase {

    private SwipeRefreshLayout swipe() {
        return activity.findViewById(R.id.webview_swipe_refresh);
    }

    /**
     * setRefreshing does not call the listener, so the private mListener is read and called to act
     * as a pull; this depends on the support library's field name.
     */
    private void pullToRefresh() {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe(), "mListener").onRefresh();
    }

    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Takes the oldest started intent, or null once none is left.
     */
    private Intent nextStarted() {
        return shadowActivity().getNextStartedActivity();
    }

    @Test
    public void startLoadsHomePageWithSpinnerUntilFinished() {
        start();
        assertEquals(activity.getString(R.string.home_url), lastUrl());
        // The spinner shows from the start of loading until onPageFinished.
        assertTrue(swipe().isRefreshing());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        client.onPageFinished(webView, lastUrl());
        assertFalse(swipe().isRefreshing());
    }

    @Test
    public void titledPageShowsExtraTitleElsePageTitle() {
        start(TitledWebViewActivity.class, new Intent()
                .putExtra("webActivityUrl", "http://localhost/a").putExtra("webActivityTitle", "活动"));
        assertEquals("http://localhost/a", lastUrl());
        chrome.onReceivedTitle(webView, "Page");
        // The extra title wins over the page's own title.
        assertEquals("活动", title());

        start(TitledWebViewActivity.class, new Intent().putExtra("webActivityUrl", "http://localhost/b"));
        chrome.onReceivedTitle(webView, "Page");
        assertEquals("Page", title());
        chrome.onReceivedTitle(webView, "https://localhost/b");
        // A title that is itself an address is ignored, and the last title stays.
        assertEquals("Page", title());

        start(TitledWebViewActivity.class, new Intent()
                .putExtra("webActivityUrl", "http://localhost/app-api/register_rt.html?mobile=1"));
        chrome.onReceivedTitle(webView, "Page");
        // This address gets a fixed title whatever the page calls itself.
        assertEquals("设置交易密码", title());
    }

    @Test
    public void htmlContentLoadedWithoutUrl() {
        start(TitledWebViewActivity.class, new Intent().putExtra("webViewHtmlContent", "<p>hi</p>"));
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // HTML content loads through loadDataWithBaseURL and shows no spinner.
        assertFalse(swipe().isRefreshing());
    }

    @Test
    public void pullToRefreshReloadsUntilBridgeDisablesIt() {
        start();
        client.shouldOverrideUrlLoading(webView, "http://localhost/other");
        pullToRefresh();
        // After the link to another page, a refresh leaves the home address as the last one
        // loaded.
        assertEquals(activity.getString(R.string.home_url), lastUrl());

        bridge("{\"action\":\"requestDisablePullRefresh\"}");
        // The page can turn pull to refresh off through the bridge.
        assertFalse(swipe().isEnabled());
    }

    @Test
    public void mainFrameErrorShowsErrorViewUntilReloaded() {
        start();
        View errorView = activity.findViewById(R.id.webview_error);
        client.onReceivedError(webView, request("http://localhost/sub.js", false), ERROR);
        // A failed sub-resource leaves the error view hidden.
        assertEquals(View.GONE, errorView.getVisibility());

        client.onReceivedError(webView, request(lastUrl(), true), ERROR);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        chrome.onProgressChanged(webView, 100);
        // While the error shows, even full progress keeps the page hidden.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        pullToRefresh();
        chrome.onProgressChanged(webView, 91);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // After a refresh, a progress of 91 is enough to show the page again.
        assertEquals(View.GONE, errorView.getVisibility());

        final boolean[] cancelled = {false};
        // A null SslError passes because the client only cancels, without reading the error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void linksOpenPagesAndApps() {
        start();
        // The custom scheme opens a TitledWebViewActivity on the url or page parameter, and true
        // tells the WebView not to load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "dolphinwit://platformapi/open?url=http://localhost/u"));
        Intent intent = nextStarted();
        assertEquals(TitledWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/u", intent.getStringExtra("webActivityUrl"));
        client.shouldOverrideUrlLoading(webView, "dolphinwit://platformapi/open?page=http://localhost/p");
        assertEquals("http://localhost/p", nextStarted().getStringExtra("webActivityUrl"));
        // page=home opens the home activity instead.
        client.shouldOverrideUrlLoading(webView, "dolphinwit://platformapi/open?page=home");
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The #requestOpenInNewTabByH5 fragment opens the address, minus the fragment, in a new
        // titled page.
        client.shouldOverrideUrlLoading(webView, "http://localhost/n#requestOpenInNewTabByH5");
        assertEquals("http://localhost/n", nextStarted().getStringExtra("webActivityUrl"));

        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=1");
        assertEquals("您尚未安装支付宝", ShadowToast.getTextOfLatestToast());
        // With nothing to handle alipays, only a toast shows.
        assertNull(nextStarted());
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        // Registers an activity with a VIEW filter for the alipays scheme, so the same link now
        // resolves and is started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alipay, filter);
        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=1");
        assertEquals("alipays", nextStarted().getScheme());

        // Other app schemes and tel: go out as VIEW intents on the unchanged address.
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), intent.getData());
        client.shouldOverrideUrlLoading(webView, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), nextStarted().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "cmbnetpay://pay"));
        // cmbnetpay is swallowed: handled, yet nothing starts.
        assertNull(nextStarted());

        client.shouldOverrideUrlLoading(webView, "http://localhost/same");
        // An ordinary http link loads in the same WebView and leaves the activity open.
        assertEquals("http://localhost/same", lastUrl());
        assertFalse(activity.isFinishing());

        client.shouldInterceptRequest(webView, "http://localhost/closeCurrentPage");
        // closeCurrentPage is caught even as a resource request and finishes the activity.
        assertTrue(activity.isFinishing());
        // Started again, since the last activity is finishing.
        start();
        client.shouldOverrideUrlLoading(webView, "http://localhost/mobile/callback.action?transNumber=1");
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        // A callback.action address with transNumber shows a toast and finishes the activity too.
        assertTrue(activity.isFinishing());
    }

    /**
     * A fixed host-lookup error, enough for onReceivedError.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * Builds a GET request for url; mainFrame tells the client whether the whole page failed.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
