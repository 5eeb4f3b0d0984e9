/*
 * Function0 that, when invoked, has the activity mark the captured WordView as mastered. It
 * returns Unit so Kotlin callers can use it as a callback with no result.
 */
package com.velnonex.smartdict.word;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WordLearnViewInvoker implements Function0<Unit> {
    public final WordLearnActivity activity;
    public final WordView view;

    public WordLearnViewInvoker(WordLearnActivity wordLearnActivity, WordView wordView) {
        this.activity = wordLearnActivity;
        this.view = wordView;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        this.activity.markMastered(this.view);
        return Unit.INSTANCE;
    }
}
