// Stand-in for the com.msxf.macopreview image viewer (not served by any reachable registry): a
// full-screen dialog showing the image at current (a URL or a file path), loaded on a worker
// thread; a tap closes it.
package com.msxf.macopreview.viewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ImagePreview {

    public static void show(Context context, int current, List<String> urls) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();

        String url = urls.get(current);
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (url.startsWith("/")) {
                    bitmap = BitmapFactory.decodeFile(url);
                } else {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap image = bitmap;
            if (image != null) {
                imageView.post(() -> imageView.setImageBitmap(image));
            }
        }).start();
    }
}
