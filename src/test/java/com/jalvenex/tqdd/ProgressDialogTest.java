/*
 * Shows a ProgressDialog on a started activity and steps the clock to check that its image turns
 * while shown, stops on dismiss and starts again from zero on the next show.
 */
package com.jalvenex.tqdd;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalvenex.tqdd.activity.WebViewActivity;
import com.jalvenex.tqdd.widget.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    @Test
    public void imageTurnsWhileShownAndRestartsOnNextShow() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Animation frames then run only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中");
        dialog.show();
        assertEquals(Gravity.CENTER, dialog.getWindow().getAttributes().gravity);
        assertEquals("加载中", ((TextView) dialog.findViewById(R.id.progress_message_tv)).getText().toString());

        View image = dialog.findViewById(R.id.progress_imageview);
        // Ten 50 ms steps make half a second, which at a turn a second is about 180 degrees.
        runFrames(looper);
        float turned = image.getRotation();
        assertTrue(turned > 0);

        dialog.dismiss();
        runFrames(looper);
        // No change after dismissing means the turning stopped with the dialog.
        assertEquals(turned, image.getRotation(), 0f);

        // Shown again for as long, it has turned as far: it started afresh.
        dialog.show();
        runFrames(looper);
        // Had it carried on from where it stopped, it would now be further round than turned.
        assertEquals(turned, image.getRotation(), 0f);
        looper.idleFor(Duration.ofMillis(50));
        // One more step moves it on, so it is still turning.
        assertTrue(image.getRotation() > turned);
    }

    /** Half a second of animation frames, one a step. */
    private static void runFrames(ShadowLooper looper) {
        for (int i = 0; i < 10; i++) {
            looper.idleFor(Duration.ofMillis(50));
        }
    }
}
