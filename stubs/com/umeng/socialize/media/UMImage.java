// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry here serves.
// The platform apps here are handed text only, so the image is not sent.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    /**
     * Keeps nothing, unlike Umeng's UMImage, which holds the image.
     */
    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, String url) {
    }

    public void setDescription(String description) {
    }
}
