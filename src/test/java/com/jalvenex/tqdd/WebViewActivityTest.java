package com.jalvenex.tqdd;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WebViewActivityTest extends WebViewTestBase {

    private SwipeRefreshLayout swipe() {
        return (SwipeRefreshLayout) activity.findViewById(R.id.webview_swipe_refresh);
    }

    @Test
    public void startLoadsHomePageWithSpinnerUntilFinished() {
        start();
        assertEquals(activity.getString(R.string.home_url), lastUrl());
        assertTrue(swipe().isRefreshing());

        client.onPageFinished(webView, lastUrl());
        assertFalse(swipe().isRefreshing());
    }
}
