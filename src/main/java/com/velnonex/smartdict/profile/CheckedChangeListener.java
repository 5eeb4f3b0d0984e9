/*
 * Reacts to a checked-state change in one of two ways, chosen by type. Types 0 and 1 write the new
 * state into the sheet's study settings. Any other type turns a check into a click on a
 * MaterialButton.
 */
package com.velnonex.smartdict.profile;

import android.widget.CompoundButton;

import com.google.android.material.button.MaterialButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int type;

    /**
     * Its class depends on type: a ProfilePanelBottomSheet for 0 and 1, and a MaterialButton
     * otherwise. A mismatched pairing throws ClassCastException on the first change.
     */
    public final Object target;

    public CheckedChangeListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.type) {
            case 0:
                // Passes the new state and a selector, 0 or 1, to StudySettingsUpdater2.
                // updateSettings then applies that updater to the sheet.
                ProfilePanelBottomSheet.updateSettings((ProfilePanelBottomSheet) this.target, new StudySettingsUpdater2(isChecked, 0));
                return;
            case 1:
                ProfilePanelBottomSheet.updateSettings((ProfilePanelBottomSheet) this.target, new StudySettingsUpdater2(isChecked, 1));
                return;
            default:
                MaterialButton button = (MaterialButton) this.target;
                // Only checking calls performClick, which fires the button's click listener as if
                // it had been tapped. Unchecking leaves the button alone.
                if (isChecked) {
                    button.performClick();
                }
                return;
        }
    }
}
