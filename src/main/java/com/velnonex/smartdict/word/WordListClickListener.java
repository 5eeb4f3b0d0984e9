/*
 * Click listener for the word list screen: kind 0 closes the activity, 1 and 2 set the sort mode
 * to "time" or "alpha", and any other value calls reloadList with false.
 */
package com.velnonex.smartdict.word;

import android.view.View;

public final class WordListClickListener implements View.OnClickListener {
    public final int kind;
    public final WordListActivity activity;

    public WordListClickListener(WordListActivity wordListActivity, int kind) {
        this.kind = kind;
        this.activity = wordListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        WordListActivity wordListActivity = this.activity;
        switch (kind) {
            case 0:
                wordListActivity.finish();
                return;
            case 1:
                wordListActivity.setSortMode("time");
                return;
            case 2:
                wordListActivity.setSortMode("alpha");
                return;
            default:
                wordListActivity.reloadList(false);
                return;
        }
    }
}
