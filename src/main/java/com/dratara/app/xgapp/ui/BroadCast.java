/*
 * Receives three custom broadcast actions and turns each into a user-visible effect: a plain
 * notification, a notification that opens an APK file with the package installer, or bringing the
 * audio player window back. onReceive compares the action string and reads the extras the matching
 * helper needs. Both notification helpers build the same notification on either side of Android
 * 8.0, creating a channel first where channels exist.
 */
package com.dratara.app.xgapp.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.LogUtils;

import java.io.File;

public class BroadCast extends BroadcastReceiver {
    private static String TAG = "BroadCast";

    //发送消息通知
    public static String actionNotifMsg = "com.dratara.app.xgapp.action.APP_NOTIFI_MSG";
    //发送apk下载通知
    public static String actionNotifApk = "com.dratara.app.xgapp.action.APP_NOTIFI_APK";
    //恢复播放窗口
    public static String actionPlayerResume = "com.dratara.app.xgapp.action.PLAYER_RESUME_WINDOW";


    /**
     * 显示通知Notification栏
     */
    private void showNotification(Context context, String title, String content,
                                  int notifyId, int autoCancel) {

        Intent intent = new Intent();
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Notification notifi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists is accepted by
            // NotificationManager, so calling this on every notification still leaves one
            // "notifMsg" channel.
            NotificationChannel channel = new NotificationChannel("notifMsg", "notifMsgContent", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, "notifMsg");
            // setAutoCancel removes the notification when it is tapped, and setWhen stamps it ten
            // seconds ahead of the current time.
            notifi = builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis() + 10000)
                    .build();

        }else {
            Notification.Builder builder = new Notification.Builder(context);
             notifi = builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis() + 10000)
                    .build();
        }
        // The id comes from the "count" extra, so a repeated id replaces the earlier notification.
        // With autoCancel above 0, the notification is cancelled right after posting; for example,
        // autoCancel 1 with id 3 posts and then removes id 3 at once.
        nm.notify(notifyId, notifi);
        if( autoCancel > 0 ){
            nm.cancel(notifyId);
        }
    }

    /**
     *  恢复播放窗口
     */
    private void resumePlayWindow(Context context){
        LogUtils.logWithTag(TAG, "resumePlayWindow");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context. The
        // intent carries "action" but no "url", and a newly created AudioWindowActivity without a
        // url shows a toast and closes itself.
        Intent intent = new Intent(context, AudioWindowActivity.class);
        intent.putExtra("action","show");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * 安装apk文件
     */
    public void showApkNotification(Context context, String title, String content,File apkfile, int notifyId) {

        PendingIntent pi = null;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context,
                    AppContext.getInstance().getPackageName() + ".fileprovider",
                    apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Notification notifi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notifApk", "notifApkContent", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, "notifApk");
            notifi = builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis() + 10000)
                    .build();

        }else {
            Notification.Builder builder = new Notification.Builder(context);
            notifi = builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis() + 10000)
                    .build();
        }
        // Unlike showNotification, this one is never cancelled here; it stays until it is tapped
        // or dismissed.
        nm.notify(notifyId, notifi);
    }


    /**
     * 监听广播
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action    = intent.getAction();
        LogUtils.logWithTag(TAG, "onReceive ACTION_NAME:"+action);
        // Calling equals on the constant keeps a null action from throwing. Unmatched actions are
        // only logged.
        if( actionNotifMsg.equals(action) ){//发送消息
            String title        = intent.getStringExtra("title");
            String body         = intent.getStringExtra("body");
            // A missing int extra defaults to 0, so notifications sent without "count" all share
            // id 0 and replace each other.
            int notifyId        = intent.getIntExtra("count", 0);
            int autoCancel      = intent.getIntExtra("autoCancel", 0);

            this.showNotification(context, title, body, notifyId, autoCancel);
        }
        else if( actionNotifApk.equals(action) ){
                String title    = intent.getStringExtra("title");
                String body     = intent.getStringExtra("body");
                String filename = intent.getStringExtra("filename");
                int notifyId    = intent.getIntExtra("count", 0);
                // The "filename" extra must be present, because new File(null) throws
                // NullPointerException.
                File apkfile    = new File(filename);
                this.showApkNotification(context, title, body, apkfile, notifyId);
        }
        else  if( actionPlayerResume.equals(action) ){
            this.resumePlayWindow(context);
        }
    }
}
