package com.velnonex.smartdict.buddy;

import refresh.RefreshListener;

/**
 * A refresh reloads with true, whereas BuddyInvokeAction action 0 reloads with false.
 */
public final class BuddyActivityCallback implements RefreshListener {

    public final BuddyActivity activity;

    public BuddyActivityCallback(BuddyActivity buddyActivity) {
        this.activity = buddyActivity;
    }

    @Override // refresh.RefreshListener
    public final void onRefresh() {
        BuddyActivity buddyActivity = this.activity;
        BuddyActivity.Companion companion = BuddyActivity.Companion;
        buddyActivity.reload(true);
    }
}
