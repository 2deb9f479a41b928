/*
 * Static file helpers for app cache folders, existence checks, deletion, recursive listing and MD5
 * checksums of file contents. Every method takes plain paths or File objects. Failures show up as
 * return values rather than exceptions: a missing folder lists as empty, and an unreadable file
 * hashes to "".
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Creates the folder under the app's cache dir when missing and returns its path ending with
     * a separator, so callers append file names.
     */
    public static String getCacheSubDir(Context context, String dirName) {
        // getCacheSubDir(ctx, "img") gives a path like <cache>/img/, so callers can write path +
        // name directly.
        File dir = new File(context.getCacheDir(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void deleteExternalFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The files (not folders) under dir and its sub-folders; empty when dir is missing.
     */
    public static List<File> listFilesRecursive(String dir) {
        List<File> result = new ArrayList<>();
        // listFiles returns null when dir is missing, is not a folder or cannot be read, and the
        // check below turns that into an empty list.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // One recursive call per sub-folder level, with all results flattened into a
                // single list; folders themselves are never added.
                result.addAll(listFilesRecursive(file.getAbsolutePath()));
            } else {
                result.add(file);
            }
        }
        return result;
    }

    public static boolean isExternalStorageMounted() {
        // True only in the read-write mounted state; read-only media has a different state string
        // and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * MD5 of the file's bytes as lower-case hex; "" when the file cannot be read.
     */
    public static String md5(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so large files are hashed without loading them whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // b & 0xff turns the signed byte into 0..255 so %02x prints two digits: byte -1
                // gives "ff" and byte 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
