/*
 * Bridges a swipe-to-refresh gesture to the buddy activity, asking it to reload its data with the
 * flag set to true.
 */
package com.velnonex.smartdict.buddy;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class BuddyActivityCallback implements SwipeRefreshLayout.OnRefreshListener {

    public final BuddyActivity activity;

    public BuddyActivityCallback(BuddyActivity buddyActivity) {
        this.activity = buddyActivity;
    }

    @Override // SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        BuddyActivity buddyActivity = this.activity;
        // BuddyInvokeAction makes the same call with false, so this true value is what marks a
        // reload as started by the swipe gesture.
        buddyActivity.loadData(true);
    }
}
