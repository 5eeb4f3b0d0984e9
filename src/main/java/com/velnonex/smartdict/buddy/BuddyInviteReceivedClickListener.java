/*
 * Answers a received invite by passing an operation name and the row's id to a shared two-argument
 * callback, choosing the operation from the action code.
 */
package com.velnonex.smartdict.buddy;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Answers a received invite: action 0 declines it, any other accepts it. */
public final class BuddyInviteReceivedClickListener implements View.OnClickListener {

    public final int action;

    /**
     * Takes the operation name first and the invite id second; this class only sends decline or
     * accept.
     */
    public final Function2<String, Integer, Unit> inviteAction;

    /**
     * Read at click time, so the id sent is whatever the row returns then.
     */
    public final BuddyUiMapper.InviteReceivedRow row;

    public BuddyInviteReceivedClickListener(Function2<String, Integer, Unit> inviteAction, BuddyUiMapper.InviteReceivedRow inviteReceivedRow, int action) {
        this.action = action;
        this.inviteAction = inviteAction;
        this.row = inviteReceivedRow;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Function2<String, Integer, Unit> inviteAction = this.inviteAction;
        BuddyUiMapper.InviteReceivedRow inviteReceivedRow = this.row;
        switch (action) {
            case 0:
                inviteAction.invoke("decline", inviteReceivedRow.getId());
                break;
            // Any code but 0 accepts, so an unexpected code such as 5 accepts rather than
            // declines.
            default:
                inviteAction.invoke("accept", inviteReceivedRow.getId());
                break;
        }
    }
}
