/*
 * Rotates itself from startProgress until stopProgress, and resetState turns it back upright.
 */
package com.jalvenex.tqdd.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * An image that turns while a progress dialog shows.
 */
public class ProgressImageView extends ImageView {

    private final ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each 0 to 360 run takes 1000 ms and repeats without end at even speed, so the image
        // turns 90 degrees every 250 ms.
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
    }

    /** Starts turning, a full turn a second. */
    public void startProgress() {
        animator.start();
    }

    /** Stops turning; the image stays where it stopped. */
    public void stopProgress() {
        // cancel leaves the rotation where it is, unlike end, which would jump to 360.
        animator.cancel();
    }

    /** Puts the image back to its starting position. */
    public void resetState() {
        setRotation(0f);
    }
}
