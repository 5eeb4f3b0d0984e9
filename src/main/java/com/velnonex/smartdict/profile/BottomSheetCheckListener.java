package com.velnonex.smartdict.profile;

import android.widget.CompoundButton;

public final class BottomSheetCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ProfilePanelBottomSheet sheet;

    public final int goal;

    public BottomSheetCheckListener(ProfilePanelBottomSheet profilePanelBottomSheet, int i) {
        this.sheet = profilePanelBottomSheet;
        this.goal = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        // Forwards both checking and unchecking, with the goal fixed at construction.
        if (z) this.sheet.setUniformGoal(this.goal);
    }
}
