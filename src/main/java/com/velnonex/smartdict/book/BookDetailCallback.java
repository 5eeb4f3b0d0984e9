/*
 * Handles a swipe-to-refresh gesture by passing true to a reload on one of two screens. The action
 * code fixed at construction picks the target type, and the stored target must match it or
 * onRefresh throws ClassCastException.
 */
package com.velnonex.smartdict.book;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Refresh callback shared by the book detail screen (action 0) and the book list (other actions). */
public final class BookDetailCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final int action;
    public final Object target;

    public BookDetailCallback(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onRefresh() {
        int action = this.action;
        Object target = this.target;
        // Every code other than 0 goes to the book list, so an unknown code still casts the target
        // to BookFragment.
        switch (action) {
            case 0:
                BookDetailActivity bookDetailActivity = (BookDetailActivity) target;
                bookDetailActivity.loadDetail(true);
                return;
            default:
                BookFragment bookFragment = (BookFragment) target;
                bookFragment.loadData(true);
                return;
        }
    }
}
