package com.velnonex.smartdict.account;

/**
 * Build constants for WeChat (no Gradle build writes this class here). Placeholders: a real build sets
 * its own ids. WECHAT_MOBILE_APP_ID is the same id that the wxapi callback activities use.
 */
public final class BuildConfig {
    public static final String WECHAT_MOBILE_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_MINI_GH_ID = "YOUR_WECHAT_MINI_GH_ID";
    /** "develop", "trial", or anything else for the release mini-program. */
    public static final String WECHAT_MINI_TYPE = "release";
    public static final String WECHAT_SHARE_H5_URL = "";

    private BuildConfig() {
    }
}
