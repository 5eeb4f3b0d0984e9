package com.velnonex.smartdict;

/**
 * Build constants for the Umeng SDKs (no Gradle build writes this class here). Placeholders: a real
 * build sets its own keys.
 */
public final class BuildConfig {
    public static final String UMAPP_KEY = "YOUR_UMENG_APP_KEY";
    /** Blank means the default channel, "website". */
    public static final String UMENG_CHANNEL = "";
    public static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    private BuildConfig() {
    }
}
