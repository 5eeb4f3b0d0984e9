/*
 * Maps a click to one of seven WordCardFragment actions by kind: 0 card, 1 refresh the card host,
 * 2 speak, 3 mastered, 4 report, 5 favorite, and any other value next.
 */
package com.velnonex.smartdict.word;

import android.view.View;

public final class WordCardClickListener implements View.OnClickListener {
    public final int kind;
    public final WordCardFragment fragment;

    public WordCardClickListener(WordCardFragment wordCardFragment, int kind) {
        this.kind = kind;
        this.fragment = wordCardFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        WordCardFragment wordCardFragment = this.fragment;
        switch (kind) {
            case 0:
                WordCardFragment.onCardClick(wordCardFragment);
                return;
            case 1:
                // Unlike the other cases, this goes through the fragment's card host instead of a
                // static fragment handler.
                wordCardFragment.getCardHost().refresh();
                return;
            case 2:
                WordCardFragment.onSpeakClick(wordCardFragment);
                return;
            case 3:
                WordCardFragment.onMasteredClick(wordCardFragment);
                return;
            case 4:
                WordCardFragment.onReportClick(wordCardFragment);
                return;
            case 5:
                WordCardFragment.onFavoriteClick(wordCardFragment);
                return;
            default:
                WordCardFragment.onNextClick(wordCardFragment);
                return;
        }
    }
}
