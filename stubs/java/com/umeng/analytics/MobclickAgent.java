/*
 * Stand-in for Umeng's analytics entry point (com.umeng.analytics.MobclickAgent), which no registry
 * serves. Only the members the app calls. Nothing is sent: each call is recorded as one line
 * ("event name {props}", "page_start name", ...) in RECORDED, and the signed-in user id is kept.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MobclickAgent {

    public enum PageMode { AUTO, MANUAL }

    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();
    public static volatile PageMode pageMode = PageMode.AUTO;
    public static volatile String profileId;

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onPageStart(String page) {
        RECORDED.add("page_start " + page);
    }

    public static void onPageEnd(String page) {
        RECORDED.add("page_end " + page);
    }

    public static void onEvent(Context context, String event) {
        RECORDED.add("event " + event);
    }

    public static void onEventObject(Context context, String event, Map<String, Object> properties) {
        RECORDED.add("event " + event + " " + properties);
    }

    public static void onProfileSignIn(String userId) {
        profileId = userId;
    }

    public static void onProfileSignOff() {
        profileId = null;
    }

    public static void onKillProcess(Context context) {
        RECORDED.add("kill_process");
    }
}
