/*
 * Runs an app self-update. startUpdate checks connectivity and storage on a new worker thread,
 * downloads the package through ApkDownloader, sends notification broadcasts, and then launches
 * the system installer. Toasts are posted through the supplied Handler so they run on its thread
 * rather than on the worker. Any exception ends in a single "download failed" toast. downloadId
 * numbers the completion notifications and grows by one for each successful download on this
 * instance.
 */
package com.dratara.app.xgapp.update2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;

import java.io.File;

public class ApkUpdater {
    private final String tag = "ApkUpdate";
    private final AppContext appContext = AppContext.getInstance();
    private final Context context;
    private final Handler handler;
    private int downloadId = 1;

    public ApkUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private void installApk(File file) {
        // FLAG_ACTIVITY_NEW_TASK is added because context may not be an Activity, and
        // startActivity from a non-Activity context needs a new task.
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 在新任务中启动
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority has to match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException.
        String authority = AppContext.getInstance().getPackageName() + ".fileprovider";
        Uri contentUri = FileProvider.getUriForFile(context, authority, file);
        // Lets the installer read the content URI, since ApkDownloader writes the file into
        // app-private storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void startUpdate(final String downloadUrl) {

        new Thread() {
            @Override
            public void run() {
                try {
                    if (!appContext.isNetworkConnected()) {
                        handler.post(new Runnable() {
                            public void run() {
                                UiUtils.showToast(context, "网络不给力，请先连接网络");
                            }
                        });
                        return;
                    }
                    if (!FileUtils.isExternalStorageMounted()) {
                        handler.post(new Runnable() {
                            public void run() {
                                UiUtils.showToast(context, "SD卡不可用，请检查否正确安装");
                            }
                        });
                        return;
                    }
                    String appName = appContext.getStoredValue("appName");
                    if (StringUtils.isEmpty(appName)) {
                        // Fallback label for the toasts and notifications when no app name was
                        // stored.
                        appName = "示例小说";
                    }
                    final String appNameFinal = appName;

                    handler.post(new Runnable() {
                        public void run() {
                            UiUtils.showToast(context, "开始下载APP: " + appNameFinal);
                        }
                    });

                    // 通知：开始下载
                    UiUtils.sendAutoCancelBroadcast(context, appName, "新版本正在下载中...", downloadId, 0);
                    // The seconds timestamp gives each download its own file name, so an earlier
                    // package is kept unless two downloads start within the same second.
                    String filename = "app_update_newversion_" + DateUtils.currentTimeSeconds() + ".apk";
                    ApkDownloader apkDownloader = new ApkDownloader();
                    File file = apkDownloader.download(downloadUrl, filename, "apk");

                    if (file.exists()) {
                        // 下载完成，广播通知、手机通知栏、app内消息提示均需提示完成
                        UiUtils.sendAutoCancelBroadcast(context, appName, "下载完成", 1, 1);
                        // downloadId is incremented after use, so the next completed download
                        // posts under a new notification id, for example 1 and then 2.
                        UiUtils.sendNotificationBroadcast(context, appName + " 下载完成", "下载完成，请点击安装APP", file.getAbsolutePath(), downloadId++);
                        handler.post(new Runnable() {
                            public void run() {
                                UiUtils.showToast(context, appNameFinal + " 下载完成，请在通知栏点击安装");
                            }
                        });
                        installApk(file);
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            UiUtils.showToast(context, "下载失败，请重试");
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
