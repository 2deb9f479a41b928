/*
 * Key-value store kept as a java.util.Properties file named "config" inside the app-private
 * "config" directory. Each read loads the whole file, and each write loads, changes one key and
 * rewrites the whole file. getInstance keeps the first Context it receives and ignores later ones.
 */
package com.dratara.app.xgapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * @menu Properties储存类
 */
public class PropertyStore {
    private Context context;
    private static PropertyStore instance;

    public static PropertyStore getInstance(Context context) {
        if (instance == null) {
            instance = new PropertyStore();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Creates an empty file on first use, so the first load yields empty Properties instead of
     * failing.
     */
    private File getConfigFile() throws IOException {
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        String path = dir.getPath() + File.separator + "config";
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Replaces the file contents with every entry in properties; errors are printed and dropped.
     */
    private void saveProperties(Properties properties) {
        try {
            try (FileOutputStream fos = new FileOutputStream(getConfigFile())) {
                properties.store(fos, null);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null for a key that is not stored.
     */
    public String getValue(String key) {
        Properties properties = loadProperties();
        if (properties != null) {
            return properties.getProperty(key);
        }
        return null;
    }

    /**
     * Never returns null; when loading fails, the Properties returned holds whatever was read
     * before the failure, possibly nothing.
     */
    public Properties loadProperties() {
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(getConfigFile());
                properties.load(fis);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Properties rejects a null key or value with a NullPointerException, which reaches the
     * caller.
     */
    public void setValue(String key, String value) {
        Properties properties = loadProperties();
        properties.setProperty(key, value);
        saveProperties(properties);
    }
}
