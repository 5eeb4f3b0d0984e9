/*
 * Stand-in for Umeng's crash and APM SDK (com.umeng.umcrash.UMCrash), which no registry serves. Only
 * the members the app calls. Nothing is sent: it keeps the config it is given, the registered
 * callback (whose text a real crash report would carry) and each custom log as "type: text" in LOGS.
 */
package com.umeng.umcrash;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UMCrash {

    public static final List<String> LOGS = new CopyOnWriteArrayList<>();
    public static volatile Bundle config;
    public static volatile UMCrashCallback callback;

    private UMCrash() {
    }

    public static void initConfig(Bundle bundle) {
        config = bundle;
    }

    public static void registerUMCrashCallback(UMCrashCallback crashCallback) {
        callback = crashCallback;
    }

    public static void generateCustomLog(String text, String type) {
        LOGS.add(type + ": " + text);
    }
}
