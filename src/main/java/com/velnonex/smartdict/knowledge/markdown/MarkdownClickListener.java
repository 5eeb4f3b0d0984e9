package com.velnonex.smartdict.knowledge.markdown;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Type 0 handles a star tap on a RatingVH at index. Any other type passes the boxed index to a
 * Function1 target. The target must match the type, or the cast throws.
 */
public final class MarkdownClickListener implements View.OnClickListener {
    // Selects which click action this listener performs
    public final int type;
    public final int index;
    public final Object target;

    public MarkdownClickListener(Object target, int index, int type) {
        this.type = type;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        int index = this.index;
        Object target = this.target;
        switch (type) {
            case 0:
                MarkdownAdapter.RatingVH.onStarClicked((MarkdownAdapter.RatingVH) target, index);
                return;
            default:
                ((Function1<Object, Object>) target).invoke(Integer.valueOf(index));
                return;
        }
    }
}
