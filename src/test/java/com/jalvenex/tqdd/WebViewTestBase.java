/*
 * Sets up each test the way the app starts: builds the activity, lets queued work run and keeps
 * the WebView and the two clients the fragment gave it. Tests then call those clients directly to
 * act as the WebView and read back what was loaded.
 */
package com.jalvenex.tqdd;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvenex.tqdd.activity.WebViewActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Starts an activity of the app as the app does, and plays the WebView's part through its clients. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebViewTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected WebViewActivity activity;
    protected WebView webView;
    protected WebViewClient client;
    protected WebChromeClient chrome;

    protected void start(Class<? extends WebViewActivity> activityClass, Intent intent) {
        // setClass points any given intent at activityClass and keeps its extras; setup runs the
        // activity up to resumed.
        activity = Robolectric.buildActivity(activityClass, intent.setClass(app, activityClass)).setup().get();
        // Runs work the start left on the main looper before the views and clients are read.
        idle();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    protected void start() {
        start(WebViewActivity.class, new Intent());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    /** The page calls native code through the JS bridge. */
    protected void bridge(String json) {
        // A console message that starts with jsBridgeCall: is how the page's bridge calls reach
        // the app here.
        chrome.onConsoleMessage(new ConsoleMessage("jsBridgeCall:" + json, "", 0, ConsoleMessage.MessageLevel.LOG));
    }
}
