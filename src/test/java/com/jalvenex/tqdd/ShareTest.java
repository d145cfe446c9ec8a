/*
 * Checks sharing started from the page by a requireShareBoardByH5 address. With a type, the share
 * goes straight to that platform's app; without one, a board of platforms pops up. Success, cancel
 * and failure each show a toast, and success and failure are also reported to the page.
 */
package com.jalvenex.tqdd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends WebViewTestBase {

    /**
     * icon is left empty; jumpurl is the link shared along with the text.
     */
    private static final String SHARE =
            "http://localhost/requireShareBoardByH5?title=T&text=X&icon=&jumpurl=http://localhost/j";

    @Before
    public void startApp() {
        start();
    }

    @Test
    public void typedShareGoesToAppAndReportsBack() {
        client.shouldOverrideUrlLoading(webView, SHARE + "&type=weixin");
        ShadowActivity.IntentForResult sent = shadowActivity().getNextStartedActivityForResult();
        assertEquals("com.tencent.mm", sent.intent.getPackage());
        assertEquals("T", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text comes first, with the link after it.
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("X"));
        shadowActivity().receiveResult(sent.intent, Activity.RESULT_OK, null);
        // Runs what the result left on the main looper before the toast and the page call are
        // read.
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.onShareSuccess('weixin')", lastUrl());

        client.shouldOverrideUrlLoading(webView, SHARE + "&type=moment");
        sent = shadowActivity().getNextStartedActivityForResult();
        shadowActivity().receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithoutAppFails() {
        // Starting an activity that nothing resolves now throws, so the share to qzone fails.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, SHARE + "&type=qzone");
        idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.onShareError('qzone')", lastUrl());
    }

    @Test
    public void boardSharesToQqAfterStoragePermission() {
        client.shouldOverrideUrlLoading(webView, SHARE);
        PopupWindow board = shadowOf(app).getLatestPopupWindow();
        assertTrue(board.isShowing());
        // share3 leads to the com.tencent.mobileqq package, but only after the storage permissions
        // are asked for.
        board.getContentView().findViewById(R.id.share3).performClick();
        ShadowActivity.PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowActivity().getNextStartedActivityForResult().intent.getAction());

        // Granting both permissions lets the held share go on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("com.tencent.mobileqq", shadowActivity().getNextStartedActivityForResult().intent.getPackage());
    }
}
