package com.velnonex.smartdict.profile;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Type 0 opens the custom goal dialog, and any other type toggles reminders. Both receive the
 * sheet and the same nine views.
 */
public final class ProfilePanelClickListener implements View.OnClickListener {
    public final MaterialButton $b10;
    public final TextView $label;
    public final MaterialButton $nb10;
    public final MaterialButton $nb20;
    public final MaterialButton $nb5;
    public final MaterialSwitch $nswAutoNext;
    public final MaterialSwitch $nswShowMeanings;
    public final TextView $summaryText;
    // Selects which click action this listener performs
    public final int type;
    public final ChipGroup chipGroup;
    public final ProfilePanelBottomSheet sheet;

    public ProfilePanelClickListener(ProfilePanelBottomSheet sheet, ChipGroup chipGroup, MaterialButton b10, MaterialButton nb5, MaterialButton nb10, MaterialButton nb20, TextView summaryText, MaterialSwitch nswAutoNext, MaterialSwitch nswShowMeanings, TextView label, int type) {
        this.type = type;
        this.sheet = sheet;
        this.chipGroup = chipGroup;
        this.$b10 = b10;
        this.$nb5 = nb5;
        this.$nb10 = nb10;
        this.$nb20 = nb20;
        this.$summaryText = summaryText;
        this.$nswAutoNext = nswAutoNext;
        this.$nswShowMeanings = nswShowMeanings;
        this.$label = label;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // The argument order must match the target's parameters. The four buttons share a
                // type, so a swap would still compile.
                this.sheet.showCustomGoalDialog(this.chipGroup, this.$b10, this.$nb5, this.$nb10, this.$nb20, this.$summaryText, this.$nswAutoNext, this.$nswShowMeanings, this.$label);
                return;
            default:
                this.sheet.toggleReminders(this.chipGroup, this.$b10, this.$nb5, this.$nb10, this.$nb20, this.$summaryText, this.$nswAutoNext, this.$nswShowMeanings, this.$label);
                return;
        }
    }
}
