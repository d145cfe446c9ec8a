// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry here serves.
// share() hands the title, text and link to the platform's app.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String title;
    private String text;
    private String targetUrl;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    // The platform apps here are handed text only.
    public ShareAction withMedia(UMImage media) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        // Unlike the real ShareAction, which shares through each platform's own SDK, this only
        // starts a plain-text ACTION_SEND to the platform's package and reports a failure to start
        // as onError.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(platform.appPackage)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(targetUrl) ? text : text + "\n" + targetUrl);
        try {
            activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
            UMShareAPI.get(activity).await(platform, listener);
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, e);
        }
    }
}
