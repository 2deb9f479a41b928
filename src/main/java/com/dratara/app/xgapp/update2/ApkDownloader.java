/*
 * Downloads a URL over HTTP into a file of the given name in the app's internal files directory
 * and returns that file. It returns null without connecting when external storage is not mounted.
 * The response body is streamed through a 1 KB buffer, and the streams and connection are closed
 * only after the copy completes.
 */
package com.dratara.app.xgapp.update2;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {
    private AppContext appContext = AppContext.getInstance();

    public File download(String downloadUrl, String filename, String fileSuffix) throws IOException {

        if (!FileUtils.isExternalStorageMounted()) {
            return null;
        }

        URL url = new URL(downloadUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only the connect phase is bounded, at 5 seconds.
        connection.setConnectTimeout(5000);

        File appDownloadBaseDir = appContext.getFilesDir();
        if (!appDownloadBaseDir.exists()) {
            appDownloadBaseDir.mkdirs();
        }

        LogUtils.logMessage("appDownloadBaseDir: " + appDownloadBaseDir);
        LogUtils.logMessage("filename: " + filename);

        File resultFile = new File(appDownloadBaseDir, filename);
        // An existing file with the same name is truncated and overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(resultFile);

        InputStream inputStream = connection.getInputStream();
        BufferedInputStream input = new BufferedInputStream(inputStream);
        byte[] buffer = new byte[1024];
        int len = -1;

        while ((len = input.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, len);
        }
        fileOutputStream.close();
        input.close();
        inputStream.close();
        connection.disconnect();
        return resultFile;
    }

}
