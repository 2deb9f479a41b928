/*
 * Two image I/O helpers. saveBitmap writes a bitmap as a JPEG to a path and throws on failure so
 * callers can detect it. loadDrawable fetches a Drawable from a URL and returns null on failure.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    /**
     * Writes the bitmap as JPEG to path, creating its folder. A null bitmap (no image could be
     * decoded) or a write failure is thrown so the caller does not record the file.
     */
    public static void saveBitmap(Context context, String path, Bitmap bitmap, int quality) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image to save: " + path);
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Only a missing parent chain is created; an existing file at path is overwritten.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // try-with-resources closes the stream even when compress or flush throws, and the
        // IOException still reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        }
    }

    /**
     * Downloads on the calling thread (callers run it on a worker); null on failure.
     */
    public static Drawable loadDrawable(String url) {
        // Any exception while opening or reading is logged and turned into null; createFromStream
        // itself returns null for data it cannot decode.
        try (InputStream is = new URL(url).openStream()) {
            return Drawable.createFromStream(is, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
