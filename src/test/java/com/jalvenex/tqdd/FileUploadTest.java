/*
 * Plays the page's file input through the fragment's WebChromeClient and checks what reaches the
 * input's callback. Without capture the fragment starts a chooser; with capture it asks for the
 * camera permission if needed, then starts the camera with a FileProvider address. receiveResult
 * feeds results back through WebViewActivity.onActivityResult, and the tests pass permission
 * answers to onRequestPermissionsResult.
 */
package com.jalvenex.tqdd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FileUploadTest extends WebViewTestBase {

    /** What the page's file input received. */
    private final List<Uri[]> received = new ArrayList<>();
    /**
     * Records every answer in order, null included, so received.get(n) is the answer to the n-th
     * chooser.
     */
    private final ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {
            received.add(value);
        }
    };

    @Before
    public void startApp() {
        start();
    }

    /**
     * capture picks the path under test: false leads to a chooser, true to the camera.
     */
    private void chooseFile(final boolean capture) {
        chrome.onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    @Test
    public void albumGivesPickedFileOrNothing() {
        chooseFile(false);
        // Takes the oldest intent started for a result, so each chooser opened is taken only once.
        Intent chooser = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://localhost/images/1");
        shadowActivity().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chooseFile(false);
        chooser = shadowActivity().getNextStartedActivityForResult().intent;
        shadowActivity().receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with null, not an empty array.
        assertNull(received.get(1));
    }

    @Test
    public void cameraGivesPhotoThroughFileProvider() {
        // Granted up front, so the camera starts without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Gives the test's storage a public directory for the photo file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        chooseFile(true);
        Intent camera = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jalvenex.tqdd.fileprovider", photo.getAuthority());
        // The camera writes to EXTRA_OUTPUT and returns no data, so the answer is the address
        // handed out.
        shadowActivity().receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received.get(0));
    }

    @Test
    public void cameraDeniedGivesNothing() {
        chooseFile(true);
        ShadowActivity.PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Answers the request as the user would; the activity passes the answer on to the
        // fragment.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Even on a denial the input gets an answer, null.
        assertNull(received.get(0));
        assertEquals("很遗憾您把相机权限禁用了", ShadowToast.getTextOfLatestToast());
    }
}
