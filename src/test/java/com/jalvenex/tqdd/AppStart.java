/*
 * Runs the app once without a device and prints what it would show: the title and the address it
 * loaded.
 */
package com.jalvenex.tqdd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.jalvenex.tqdd.activity.TitledWebViewActivity;
import com.jalvenex.tqdd.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=AppStart`, or with
 * -Durl=... (and -Dtitle=...) the titled page. Prints the title and the address loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String url = System.getProperty("url");
        // Without a url property the home activity starts; with one, the titled activity starts
        // and reads its page from the extras set below.
        Class<? extends Activity> start = url == null ? WebViewActivity.class : TitledWebViewActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), start);
        if (url != null) {
            intent.putExtra("webActivityUrl", url);
            if (System.getProperty("title") != null) {
                intent.putExtra("webActivityTitle", System.getProperty("title"));
            }
        }
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        // Runs the tasks still queued on the main looper, so whatever the start posted has
        // happened before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        WebView webView = activity.findViewById(R.id.webview);
        // Only the titled activity makes the toolbar visible, so in the other case the activity's
        // own title is printed.
        System.out.println("title: " + (toolbar.getVisibility() == View.VISIBLE ? toolbar.getTitle() : activity.getTitle()));
        System.out.println("address: " + shadowOf(webView).getLastLoadedUrl());
    }
}
