/*
 * Turns a content or file address into a base64 data: URL, using the application context that init
 * stores once.
 */
package com.jalvenex.tqdd.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class Utils {

    private static Context context;

    /** Keeps the application context, which the static helpers read through; called at start. */
    public static void init(Context context) {
        // Asking the given context for its application context keeps any activity out of the
        // static field.
        Utils.context = context.getApplicationContext();
    }

    /**
     * Reads the image at uri and returns it as a base64 data: URL, or null when it can't be read.
     */
    public static String convertBase64Image(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        // When the resolver knows no type, the type is guessed from the file name in the path,
        // such as image/png for a.png.
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(uri.getPath());
        }
        try (InputStream inStream = resolver.openInputStream(uri)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((len = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, len);
            }
            // NO_WRAP keeps the base64 on one line, so the URL has no line breaks.
            return "data:" + type + ";base64," + Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
