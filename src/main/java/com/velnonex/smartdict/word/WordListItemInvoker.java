/*
 * Function1 callback for the word list: kind 0 expects a WordListItem and forwards an item click,
 * and any other kind expects a String and forwards a letter selection. The argument is cast
 * without a check, so the wrong type for the kind throws ClassCastException. Unit is returned in
 * both cases.
 */
package com.velnonex.smartdict.word;

import com.velnonex.smartdict.word.list.WordListItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WordListItemInvoker implements Function1<Object, Unit> {
    public final int kind;
    public final WordListActivity activity;

    public WordListItemInvoker(WordListActivity wordListActivity, int kind) {
        this.kind = kind;
        this.activity = wordListActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int kind = this.kind;
        WordListActivity wordListActivity = this.activity;
        switch (kind) {
            case 0:
                WordListActivity.onWordItemClick(wordListActivity, (WordListItem) obj);
                break;
            default:
                WordListActivity.onLetterSelected(wordListActivity, (String) obj);
                break;
        }
        return Unit.INSTANCE;
    }
}
