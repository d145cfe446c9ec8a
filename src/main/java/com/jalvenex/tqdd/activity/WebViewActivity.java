/*
 * Starts the app: sets up Utils, finds or adds the one WebViewFragment, points it at the home
 * address and hands it the activity and permission results it needs. Subclasses run this onCreate
 * first and then change what it set.
 */
package com.jalvenex.tqdd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvenex.tqdd.R;
import com.jalvenex.tqdd.fragment.WebViewFragment;
import com.jalvenex.tqdd.util.Utils;

/**
 * The app's start: shows the home page in WebViewFragment.
 */
public class WebViewActivity extends AppCompatActivity {

    protected WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before the fragment runs, since Utils' helpers read the context kept here.
        Utils.init(getApplicationContext());
        setContentView(R.layout.activity_webview);
        // After a recreation the fragment manager has brought the fragment back.
        fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_container);
        // Adding a fragment only when none was found keeps a recreated activity from holding two
        // fragments in the container.
        if (fragment == null) {
            fragment = new WebViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.webview_container, fragment).commit();
        }
        fragment.setUrl(getString(R.string.home_url));
    }

    // The fragment asks for permissions and starts pickers through this activity, so their
    // results arrive here and are handed on to it.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests that the fragment started itself carry its index in the high bits and have
        // already reached it through super.
        if ((requestCode >> 16) == 0) {
            // For example, 7 >> 16 is 0, so a code of 7 is passed on, while 0x10007 gives 1 and is
            // skipped.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passed on whatever the code, so the fragment sees every permission result that reaches
        // the activity.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
