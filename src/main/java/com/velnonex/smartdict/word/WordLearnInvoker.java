/*
 * Kotlin Function0 whose result depends on kind: 0 builds a new WordPagerAdapter for the activity,
 * 1 shows a playback-failure toast, 2 schedules speaking the current word on the UI thread, and
 * any other value returns the result of checkPronEvalWordChange. Branches with no value of their
 * own return Unit.
 */
package com.velnonex.smartdict.word;

import com.velnonex.smartdict.baselib.util.ToastUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WordLearnInvoker implements Function0<Object> {
    public final int kind;
    public final WordLearnActivity activity;

    public WordLearnInvoker(WordLearnActivity wordLearnActivity, int kind) {
        this.kind = kind;
        this.activity = wordLearnActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Unit unitValue = Unit.INSTANCE;
        WordLearnActivity wordLearnActivity = this.activity;
        switch (kind) {
            case 0:
                return new WordPagerAdapter(wordLearnActivity);
            case 1:
                ToastUtils.showToast(wordLearnActivity, "播放失败，稍后重试");
                return unitValue;
            case 2:
                // runOnUiThread runs the runnable at once when already on the UI thread, and
                // otherwise posts it. Kind 2 of WordLearnRunnable calls speakCurrent.
                wordLearnActivity.runOnUiThread(new WordLearnRunnable(wordLearnActivity, 2));
                return unitValue;
            default:
                return WordLearnActivity.checkPronEvalWordChange(wordLearnActivity);
        }
    }
}
