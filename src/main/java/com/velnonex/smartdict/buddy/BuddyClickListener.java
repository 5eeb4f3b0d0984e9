/*
 * Routes a view click to one of three targets chosen by an integer code, casting the single shared
 * target object to the type that code expects.
 */
package com.velnonex.smartdict.buddy;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Shared click listener: action 0 closes the buddy activity, action 1 toggles a switch,
 * any other dismisses the buddy detail sheet.
 */
public final class BuddyClickListener implements View.OnClickListener {

    public final int action;

    /**
     * Its runtime type must match the action: BuddyActivity for 0, MaterialSwitch for 1,
     * BuddyDetailBottomSheet for anything else; a mismatch only shows up as a ClassCastException
     * when clicked.
     */
    public final Object target;

    public BuddyClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0:
                BuddyActivity buddyActivity = (BuddyActivity) target;
                buddyActivity.finish();
                break;
            case 1:
                MaterialSwitch materialSwitch = (MaterialSwitch) target;
                // Toggling changes the checked state, so a checked-change listener on the same
                // switch, such as BuddyDetailSwitchListener, fires as a result.
                materialSwitch.toggle();
                break;
            default:
                // Every code other than 0 and 1, for example 2 or -1, lands here and dismisses the
                // sheet.
                DialogFragment fragment = (BuddyDetailBottomSheet) target;
                fragment.dismiss();
                break;
        }
    }
}
