/*
 * Image helpers for passing pictures between the app and the camera or gallery. They build intents
 * to capture into a given uri or to pick from the media store. They decode a content uri into a
 * size-capped bitmap, and they write a bitmap to app storage behind a FileProvider uri that other
 * apps can open.
 */
package com.dratara.app.xgapp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap and image-intent helpers for the web page's file chooser (ui/web/ChromeWebClient).
 */
public class BitmapUtils {

    // 解码后的最长边，超过时按 2 的倍数缩小，避免大图占满内存
    private static final int MAX_SIDE = 1920;

    /**
     * Decodes the image behind uri, scaled down so its longer side is at most MAX_SIDE.
     * Returns null when the data is not an image.
     */
    public static Bitmap decodeBitmapSafely(Uri uri, Context context) throws IOException {
        // The first pass reads only the dimensions into options without allocating pixels; the
        // same options object is then reused for the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        int sampleSize = 1;
        // Doubles until the longer side fits: for 5000x3000, 5000/1 = 5000, 5000/2 = 2500 and
        // 5000/4 = 1250, so sampleSize is 4 and the decode is about 1250x750. An undecodable
        // stream leaves outWidth at -1, which skips the loop.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        return bitmap;
    }

    /**
     * Saves the bitmap as a JPEG under the app's files dir and returns its FileProvider uri.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap) throws IOException {
        // The file sits directly in getFilesDir(), which the FileProvider paths must cover for
        // getFileUri to succeed.
        File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
        out.close();
        return getFileUri(context, file);
    }

    /**
     * The file must lie under a path named in res/xml/file_paths.xml.
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared in the manifest; getUriForFile throws IllegalArgumentException for a file
        // outside the configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void captureImage(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app read and write the FileProvider uri passed in
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
