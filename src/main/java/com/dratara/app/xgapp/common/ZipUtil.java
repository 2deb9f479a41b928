/*
 * Extracts every entry of a zip archive into a destination directory, then deletes the archive.
 * unzip reads entries in stream order and asks isWithinDir whether each resolved path stays inside
 * the destination, skipping it if not. It creates directories for directory entries and copies
 * each file entry's bytes in 1 KB chunks.
 */
package com.dratara.app.xgapp.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public static boolean unzip(File srcFile, String destDirPath) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(srcFile));

        ZipEntry zipEntry;
        String fileName;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            fileName = zipEntry.getName();

            // 防止 ZipSlip 漏洞
            if (!isWithinDir(new File(destDirPath), new File(destDirPath + File.separator + fileName))) {
                // isWithinDir canonicalizes both paths, so an entry such as "../x" resolves above
                // destDirPath and is skipped rather than written.
                continue;
            }

            if (zipEntry.isDirectory()) {
                // Directory entry names end with a slash, so "img/" becomes "img".
                fileName = fileName.substring(0, fileName.length() - 1);
                File destDir = new File(destDirPath + File.separator + fileName);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
            } else {
                File destFile = new File(destDirPath + File.separator + fileName);
                if (!destFile.exists()) {
                    destFile.getParentFile().mkdirs();
                    destFile.createNewFile();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(destFile);

                int count;
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the current entry, not the whole archive, so each
                // loop copies exactly one entry.
                while ((count = zipInputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, count);
                    fileOutputStream.flush();
                }

                fileOutputStream.close();
            }
        }

        zipInputStream.close();

        // delete zip file
        srcFile.delete();
        // The archive is deleted only after every entry was read; an IOException earlier
        // propagates and leaves it in place.
        return true;
    }

    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/out2" does not pass as inside
        // "/data/out".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }
}
