/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud), which no registry serves. createUtility only keeps the
 * parameter string; there is no cloud service behind it. See SpeechEvaluator for what evaluation does here.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static volatile SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
