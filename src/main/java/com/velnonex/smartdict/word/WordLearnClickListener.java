/*
 * Routes clicks on WordLearnActivity controls to the activity. Each control gets its own instance,
 * with the action fixed by the kind passed at construction.
 */
package com.velnonex.smartdict.word;

import android.view.View;

public final class WordLearnClickListener implements View.OnClickListener {
    public final int kind;
    public final WordLearnActivity activity;

    public WordLearnClickListener(WordLearnActivity wordLearnActivity, int kind) {
        this.kind = kind;
        this.activity = wordLearnActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        WordLearnActivity wordLearnActivity = this.activity;
        // Kinds 0-3 finish, go back, go forward, show the pronunciation panel; any other plays.
        switch (kind) {
            case 0:
                wordLearnActivity.finish();
                return;
            case 1:
                WordLearnActivity.onPreviousClick(wordLearnActivity);
                return;
            case 2:
                WordLearnActivity.onNextClick(wordLearnActivity);
                return;
            case 3:
                // This only shows the panel; WordLearnRunnable with kind 1 makes the matching call
                // that hides it.
                wordLearnActivity.setPronEvalVisible(true);
                return;
            default:
                WordLearnActivity.onPlayClick(wordLearnActivity);
                return;
        }
    }
}
