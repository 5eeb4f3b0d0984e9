/*
 * Captures a flag, fragment, tag text and context at construction and passes all four unchanged to
 * WordCardFragment.onTagClick on each click. The clicked view itself is ignored.
 */
package com.velnonex.smartdict.word;

import android.content.Context;
import android.view.View;

public final class WordCardTagClickListener implements View.OnClickListener {
    public final boolean flag;
    public final WordCardFragment fragment;
    public final String text;
    public final Context context;

    public WordCardTagClickListener(boolean flag, WordCardFragment wordCardFragment, String str, Context context) {
        this.flag = flag;
        this.fragment = wordCardFragment;
        this.text = str;
        this.context = context;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String str = this.text;
        Context context = this.context;
        WordCardFragment.onTagClick(flag, fragment, str, context);
    }
}
