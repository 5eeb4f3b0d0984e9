/*
 * Runnable acting on WordLearnActivity: kind 0 applies the pronunciation word change, 1 hides the
 * pronunciation panel, and any other value speaks the current word. WordLearnInvoker creates kind
 * 2 and hands it to runOnUiThread.
 */
package com.velnonex.smartdict.word;

public final class WordLearnRunnable implements Runnable {
    public final int kind;
    public final WordLearnActivity activity;

    public WordLearnRunnable(WordLearnActivity wordLearnActivity, int kind) {
        this.kind = kind;
        this.activity = wordLearnActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        WordLearnActivity wordLearnActivity = this.activity;
        switch (kind) {
            case 0:
                WordLearnActivity.applyPronEvalWordChange(wordLearnActivity);
                return;
            case 1:
                wordLearnActivity.setPronEvalVisible(false);
                return;
            default:
                WordLearnActivity.speakCurrent(wordLearnActivity);
                return;
        }
    }
}
