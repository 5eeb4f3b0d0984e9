/*
 * Cancels a sent invite on a long press when its row allows cancelling, sending the cancel
 * operation and the row's id to the shared invite callback.
 */
package com.velnonex.smartdict.buddy;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BuddyInviteSentLongClickListener implements View.OnLongClickListener {

    public final BuddyUiMapper.InviteSentRow row;

    public final Function2<String, Integer, Unit> inviteAction;

    public BuddyInviteSentLongClickListener(BuddyUiMapper.InviteSentRow inviteSentRow, Function2<String, Integer, Unit> inviteAction) {
        this.row = inviteSentRow;
        this.inviteAction = inviteAction;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        BuddyUiMapper.InviteSentRow inviteSentRow = this.row;
        // Only cancellable invites react to a long press
        if (inviteSentRow.isShowCancel()) {
            Integer id = inviteSentRow.getId();
            this.inviteAction.invoke("cancel", id);
        }
        // The flag is read again after the callback, so if the callback changed it, the new value
        // is returned; true consumes the press, while false leaves it unhandled so the release may
        // count as an ordinary click.
        return inviteSentRow.isShowCancel();
    }
}
