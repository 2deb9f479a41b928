/*
 * UI helpers that callers on any thread can use. showToast posts a short toast to the main thread.
 * The other two send explicit broadcasts to BroadCast that carry notification fields as intent
 * extras.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dratara.app.xgapp.ui.BroadCast;

public class UiUtils {

    /**
     * Callers run on OkHttp, download and timer threads, so the toast is posted to the main looper.
     */
    public static void showToast(final Context context, final String msg) {
        // A new Handler on the main looper for each call; post returns at once, so the toast
        // appears after the caller moves on, in posting order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Addressed to BroadCast itself: an implicit broadcast does not reach a manifest receiver.
     */
    public static void sendAutoCancelBroadcast(Context context, String title, String body, int count, int autoCancel) {
        Intent intent = new Intent(context, BroadCast.class);
        // The action tells the two broadcasts apart: this one carries autoCancel, while the apk
        // one carries a file path under "filename".
        intent.setAction(BroadCast.actionNotifMsg);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("count", count);
        intent.putExtra("autoCancel", autoCancel);
        context.sendBroadcast(intent);
    }

    public static void sendNotificationBroadcast(Context context, String title, String body, String filePath, int count) {
        Intent intent = new Intent(context, BroadCast.class);
        intent.setAction(BroadCast.actionNotifApk);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("filename", filePath);
        intent.putExtra("count", count);
        context.sendBroadcast(intent);
    }
}
