/*
 * Each method forwards one call to ContentInfo.Builder or WindowInsets. Both classes exist only
 * from Android API 31, so callers must check the SDK level before using them.
 */
package com.velnonex.smartdict.profile;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/** Wrappers around platform ContentInfo and WindowInsets rounded-corner calls. */
public abstract class ContentInfoHelper {

    /**
     * The int is the content source constant that ContentInfo.Builder requires alongside the clip.
     */
    public static ContentInfo.Builder createBuilder(ClipData clipData, int i) {
        return new ContentInfo.Builder(clipData, i);
    }

    /**
     * On the platform this may return null when the display has no rounded corner at that
     * position.
     */
    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    /**
     * The builder is changed in place, and the value the setter returns is discarded.
     */
    public static void setFlags(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }
}
