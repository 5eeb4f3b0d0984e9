/*
 * Routes a tap on one of the sheet's reminder buttons to the sheet's time-picking method. The
 * tapped button is passed along with the call.
 */
package com.velnonex.smartdict.profile;

import android.view.View;

import com.google.android.material.button.MaterialButton;

public final class BottomSheetButtonClickListener implements View.OnClickListener {

    public final int type;

    public final ProfilePanelBottomSheet sheet;
    public final MaterialButton button;

    public BottomSheetButtonClickListener(ProfilePanelBottomSheet profilePanelBottomSheet, MaterialButton materialButton, int i) {
        this.type = i;
        this.sheet = profilePanelBottomSheet;
        this.button = materialButton;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 picks the evening reminder. Every other value, for example 1, picks the morning
        // reminder.
        switch (this.type) {
            case 0:
                this.sheet.pickEveningReminder(this.button);
                return;
            default:
                this.sheet.pickMorningReminder(this.button);
                return;
        }
    }
}
