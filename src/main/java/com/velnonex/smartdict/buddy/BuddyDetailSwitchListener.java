/*
 * Forwards each checked-state change of a switch to the buddy detail sheet, together with the
 * buddy detail and the switch, so the sheet can launch the toggle.
 */
package com.velnonex.smartdict.buddy;

import android.widget.CompoundButton;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class BuddyDetailSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final BuddyDetailBottomSheet sheet;

    public final BuddyUiMapper.BuddyDetailUi detail;

    /**
     * Stored at construction and handed to the sheet, separately from the compoundButton argument
     * that arrives with each change.
     */
    public final MaterialSwitch materialSwitch;

    public BuddyDetailSwitchListener(BuddyDetailBottomSheet buddyDetailBottomSheet, BuddyUiMapper.BuddyDetailUi buddyDetailUi, MaterialSwitch materialSwitch) {
        this.sheet = buddyDetailBottomSheet;
        this.detail = buddyDetailUi;
        this.materialSwitch = materialSwitch;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Android calls this on programmatic setChecked or toggle calls as well as on taps, so the
        // toggle is launched either way.
        this.sheet.launchToggle(this.detail, isChecked, this.materialSwitch);
    }
}
