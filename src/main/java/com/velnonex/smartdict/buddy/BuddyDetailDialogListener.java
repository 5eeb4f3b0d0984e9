/*
 * Handles a dialog button press by asking the buddy detail sheet to remove the buddy described by
 * the stored detail.
 */
package com.velnonex.smartdict.buddy;

import android.content.DialogInterface;

public final class BuddyDetailDialogListener implements DialogInterface.OnClickListener {

    public final BuddyDetailBottomSheet sheet;

    public final BuddyUiMapper.BuddyDetailUi detail;

    public BuddyDetailDialogListener(BuddyDetailBottomSheet buddyDetailBottomSheet, BuddyUiMapper.BuddyDetailUi buddyDetailUi) {
        this.sheet = buddyDetailBottomSheet;
        this.detail = buddyDetailUi;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored, so any button this listener is set on triggers removal.
        this.sheet.removeBuddy(this.detail);
    }
}
