/*
 * Binds one goal option to the sheet. When the option's button becomes checked, the sheet's
 * uniform goal is set to the value given at construction.
 */
package com.velnonex.smartdict.profile;

import android.widget.CompoundButton;

public final class BottomSheetCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ProfilePanelBottomSheet sheet;

    /**
     * One listener per option. For example, a listener built with 20 calls setUniformGoal(20) when
     * its button is checked.
     */
    public final int goal;

    public BottomSheetCheckListener(ProfilePanelBottomSheet profilePanelBottomSheet, int goal) {
        this.sheet = profilePanelBottomSheet;
        this.goal = goal;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only checking sets the goal fixed at construction; unchecking does nothing.
        if (isChecked) this.sheet.setUniformGoal(this.goal);
    }
}
