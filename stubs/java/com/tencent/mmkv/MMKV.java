/*
 * Stand-in for Tencent MMKV (com.tencent.mmkv): the served AAR's native library is built for Android
 * devices and does not load on the JVM that Robolectric runs on. Only the members the app calls. Values
 * are kept as text in a java.util.Properties file under the root dir that initialize sets
 * (<files dir>/mmkv), written through on every change, so they survive a restart of the app.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class MMKV {

    private static volatile String rootDir;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                values.clear();
            }
        }
    }

    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    /** Opens the default store, loading what an earlier run wrote. */
    public static MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("MMKV.initialize() must be called first");
        }
        return new MMKV(new File(rootDir, "mmkv.default"));
    }

    public synchronized boolean encode(String key, int value) {
        return put(key, Integer.toString(value));
    }

    public synchronized boolean encode(String key, long value) {
        return put(key, Long.toString(value));
    }

    public synchronized boolean encode(String key, boolean value) {
        return put(key, Boolean.toString(value));
    }

    public synchronized boolean encode(String key, String value) {
        return put(key, value);
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        try {
            String text = values.getProperty(key);
            return text == null ? defaultValue : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        try {
            String text = values.getProperty(key);
            return text == null ? defaultValue : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        String text = values.getProperty(key);
        return text == null ? defaultValue : Boolean.parseBoolean(text);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) {
            save();
        }
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }

    private boolean put(String key, String text) {
        values.setProperty(key, text);
        return save();
    }

    /** Writes the whole store to a temporary file, then moves it over the old one. */
    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                values.store(out, null);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
