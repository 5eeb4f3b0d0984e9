/*
 * Stand-in for Umeng's common SDK set-up class (com.umeng.commonsdk.UMConfigure), which no registry
 * serves. Only the members the app calls. It sends nothing: it records the key, channel and secret it
 * is given and whether the privacy policy was granted and init ran, so a caller can see what happened.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static volatile String appKey;
    public static volatile String channel;
    public static volatile String pushSecret;
    public static volatile boolean logEnabled;
    public static volatile boolean preInitialized;
    public static volatile boolean policyGranted;
    public static volatile boolean initialized;

    private UMConfigure() {
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
        preInitialized = true;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String key, String channelName, int deviceType, String secret) {
        appKey = key;
        channel = channelName;
        pushSecret = secret;
        initialized = true;
    }
}
