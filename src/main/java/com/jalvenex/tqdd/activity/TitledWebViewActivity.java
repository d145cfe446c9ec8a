/*
 * Reuses WebViewActivity's setup, then shows the toolbar and lets the fragment set its title.
 */
package com.jalvenex.tqdd.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jalvenex.tqdd.R;

/**
 * Shows the page named by the extra webActivityUrl (or the HTML in webViewHtmlContent) under a
 * title bar, whose title the fragment sets.
 */
public class TitledWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This finds or adds the fragment and points it at the home address, so clearing that
        // address has to come after it.
        super.onCreate(savedInstanceState);
        // The fragment takes the page from the intent's extras.
        fragment.setUrl(null);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        fragment.setToolbar(toolbar);
    }
}
