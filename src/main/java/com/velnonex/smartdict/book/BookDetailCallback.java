package com.velnonex.smartdict.book;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Refresh callback shared by the book detail screen (action 0) and the book list (other actions). */
public final class BookDetailCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final int action;
    public final Object target;

    /**
     * The target must match the action: a BookDetailActivity for 0, a BookFragment otherwise. A
     * mismatch throws ClassCastException when the refresh fires.
     */
    public BookDetailCallback(Object obj, int i10) {
        this.action = i10;
        this.target = obj;
    }

    @Override
    public final void onRefresh() {
        int i10 = this.action;
        Object obj = this.target;
        switch (i10) {
            case 0:
                BookDetailActivity bookDetailActivity = (BookDetailActivity) obj;
                BookDetailActivity.Companion companion = BookDetailActivity.Companion;
                // Passes true here, where BookLoadAction passes false for the same reload.
                bookDetailActivity.loadDetail(true);
                return;
            default:
                BookFragment bookFragment = (BookFragment) obj;
                BookFragment.Companion companion2 = BookFragment.Companion;
                bookFragment.loadData(true);
                return;
        }
    }
}
