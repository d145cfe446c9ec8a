/*
 * Checks the bridge between page and app. After a page finishes, the fragment loads a script that
 * defines window.JsBridge. A getBase64Image call opens an image picker, and once images are
 * picked, the fragment loads a JsBridge.callback script with the same callbackId and the images as
 * data URLs. The tests also check that the picker waits for the storage permissions.
 */
package com.jalvenex.tqdd;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JsBridgeTest extends WebViewTestBase {

    /**
     * %s sets mulit, which decides whether the picker allows several images; callbackId 7 has to
     * come back in the callback.
     */
    private static final String GET_IMAGES =
            "{\"action\":\"getBase64Image\",\"callbackId\":\"7\",\"data\":{\"mulit\":%s,\"maxFiles\":2}}";

    @Test
    public void pageFinishedInjectsBridge() {
        start();
        client.onPageFinished(webView, lastUrl());
        assertTrue(lastUrl().startsWith("javascript:"));
        assertTrue(lastUrl().contains("window.JsBridge"));
    }

    @Test
    public void pickedImagesGoBackToPageAsBase64() throws IOException {
        // Both storage permissions are granted first, so the picker opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        bridge(String.format(GET_IMAGES, "true"));
        ShadowActivity.IntentForResult picker = shadowActivity().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = image("a.png", new byte[]{1, 2, 3});
        Uri second = image("b.png", new byte[]{4, 5});
        // Two images come back in ClipData, the way a picker that allows several returns them.
        ClipData clipData = ClipData.newRawUri("images", first);
        clipData.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clipData);
        shadowActivity().receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertTrue(lastUrl().startsWith("javascript:window.JsBridge.callback({\"callbackId\":\"7\""));
        // JSON escapes the slash as \/; bytes 1,2,3 encode to AQID and bytes 4,5 to BAU=.
        assertTrue(lastUrl().contains("\"files\":[\"data:image\\/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)
                + "\",\"data:image\\/png;base64," + Base64.encodeToString(new byte[]{4, 5}, Base64.NO_WRAP) + "\"]"));

        bridge(String.format(GET_IMAGES, "false"));
        picker = shadowActivity().getNextStartedActivityForResult();
        // The default here is true, so this passes only if the extra is set to false.
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    }

    @Test
    public void pickerWaitsForStoragePermission() {
        start();
        bridge(String.format(GET_IMAGES, "true"));
        // Without the permissions, the first thing started is the permission request, not the
        // picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowActivity().getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("很遗憾您把SD卡读写权限禁用了", ShadowToast.getTextOfLatestToast());
        // After the denial the call shows a toast and opens no picker.
        assertNull(shadowActivity().getNextStartedActivityForResult());

        // A later grant on the same request still opens the picker, so the bridge call is kept
        // across the denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowActivity().getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Writes the bytes to a cache file and returns its file: address; the .png name gives the
     * image type.
     */
    private Uri image(String name, byte[] bytes) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }
}
