/*
 * Forwards each checked-state change to the static CustomGoalBottomSheet.onCustomTabChanged,
 * together with the sheet and goal type fixed at construction. The button itself is not passed on.
 */
package com.velnonex.smartdict.profile;

import android.widget.CompoundButton;

public final class CustomGoalCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final String goalType;
    public final CustomGoalBottomSheet sheet;

    public CustomGoalCheckListener(CustomGoalBottomSheet sheet, String goalType) {
        this.sheet = sheet;
        this.goalType = goalType;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        CustomGoalBottomSheet.onCustomTabChanged(this.sheet, this.goalType, isChecked);
    }
}
