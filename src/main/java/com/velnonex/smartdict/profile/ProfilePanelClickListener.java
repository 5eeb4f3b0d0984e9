/*
 * Hands a fixed set of a ProfilePanelBottomSheet's views back to the sheet on click. Type 0 opens
 * the custom goal dialog, and any other type toggles reminders. The same nine views are captured
 * at construction: a chip group, four buttons, a status text view, two switches and a mistake text
 * view. Both sheet methods receive them in the same order, so each view must be the one the sheet
 * expects at that position.
 */
package com.velnonex.smartdict.profile;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ProfilePanelClickListener implements View.OnClickListener {
    public final MaterialButton btnCustom;
    public final TextView tvMistake;
    public final MaterialButton btnEvening;
    public final MaterialButton btnSubscribe;
    public final MaterialButton btnMorning;
    public final MaterialSwitch switchAuto;
    public final MaterialSwitch switchEn;
    public final TextView tvReminderStatus;
    // Selects which click action this listener performs
    public final int type;
    public final ChipGroup chipGroup;
    public final ProfilePanelBottomSheet sheet;

    /**
     * The constructor's parameter order differs from the field declaration order. Callers must
     * pass arguments in this order: sheet, chip group, the custom, morning, evening and subscribe
     * buttons, the reminder status text, the two switches, the mistake text, and finally the type.
     */
    public ProfilePanelClickListener(ProfilePanelBottomSheet sheet, ChipGroup chipGroup, MaterialButton btnCustom, MaterialButton btnMorning, MaterialButton btnEvening, MaterialButton btnSubscribe, TextView tvReminderStatus, MaterialSwitch switchAuto, MaterialSwitch switchEn, TextView tvMistake, int type) {
        this.type = type;
        this.sheet = sheet;
        this.chipGroup = chipGroup;
        this.btnCustom = btnCustom;
        this.btnMorning = btnMorning;
        this.btnEvening = btnEvening;
        this.btnSubscribe = btnSubscribe;
        this.tvReminderStatus = tvReminderStatus;
        this.switchAuto = switchAuto;
        this.switchEn = switchEn;
        this.tvMistake = tvMistake;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.sheet.showCustomGoalDialog(this.chipGroup, this.btnCustom, this.btnMorning, this.btnEvening, this.btnSubscribe, this.tvReminderStatus, this.switchAuto, this.switchEn, this.tvMistake);
                return;
            default:
                this.sheet.toggleReminders(this.chipGroup, this.btnCustom, this.btnMorning, this.btnEvening, this.btnSubscribe, this.tvReminderStatus, this.switchAuto, this.switchEn, this.tvMistake);
                return;
        }
    }
}
