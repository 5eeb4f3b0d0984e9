package com.velnonex.smartdict.word;

import core.UnitValue;
import functions.ErrorCallback;

public final class WordLearnViewInvoker implements ErrorCallback {
    public final WordLearnActivity activity;
    public final WordView view;

    public WordLearnViewInvoker(WordLearnActivity wordLearnActivity, WordView wordView) {
        this.activity = wordLearnActivity;
        this.view = wordView;
    }

    @Override // functions.ErrorCallback
    public final Object invoke() {
        WordLearnActivity.Companion companion = WordLearnActivity.Companion;
        this.activity.markMastered(this.view);
        return UnitValue.INSTANCE;
    }
}
