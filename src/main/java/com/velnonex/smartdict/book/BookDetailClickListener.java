package com.velnonex.smartdict.book;

import android.view.View;

/** Click handler for the book detail screen; the action code picks close, primary action or the more sheet. */
public final class BookDetailClickListener implements View.OnClickListener {
    public final int action;
    public final BookDetailActivity activity;

    public BookDetailClickListener(BookDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        BookDetailActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.onPrimaryAction();
                return;
            // Every code except 0 and 1 ends up here.
            default:
                activity.showMoreSheet();
                return;
        }
    }
}
