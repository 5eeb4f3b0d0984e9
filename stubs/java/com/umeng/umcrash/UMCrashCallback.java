/*
 * Stand-in for Umeng's crash-report callback (com.umeng.umcrash.UMCrashCallback), which no registry
 * serves: the text it returns is what a crash report would carry besides the stack.
 */
package com.umeng.umcrash;

public interface UMCrashCallback {
    String onCallback();
}
