/*
 * Listens for clicks on a CustomGoalBottomSheet's per-weekday goal steppers. Each instance is
 * bound to one weekday and one direction. A click asks the sheet to change that weekday's goal by
 * exactly one step, so pressing minus three times calls adjustWeekdayGoal(weekday, -1) three
 * times.
 */
package com.velnonex.smartdict.profile;

import android.view.View;

public final class CustomGoalStepListener implements View.OnClickListener {
    // 0 decreases the goal, any other value increases it
    public final int type;
    public final int weekday;
    public final CustomGoalBottomSheet sheet;

    public CustomGoalStepListener(CustomGoalBottomSheet sheet, int weekday, int type) {
        this.type = type;
        this.sheet = sheet;
        this.weekday = weekday;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        int weekday = this.weekday;
        CustomGoalBottomSheet customGoalBottomSheet = this.sheet;
        switch (type) {
            case 0:
                customGoalBottomSheet.adjustWeekdayGoal(weekday, -1);
                return;
            default:
                customGoalBottomSheet.adjustWeekdayGoal(weekday, 1);
                return;
        }
    }
}
