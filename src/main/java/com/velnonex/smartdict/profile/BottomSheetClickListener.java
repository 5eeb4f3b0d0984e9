/*
 * Handles taps on the profile bottom sheet, either closing it or starting avatar image selection,
 * according to a type code fixed at construction.
 */
package com.velnonex.smartdict.profile;

import android.view.View;

public final class BottomSheetClickListener implements View.OnClickListener {

    public final int type;

    public final ProfilePanelBottomSheet sheet;

    public BottomSheetClickListener(ProfilePanelBottomSheet profilePanelBottomSheet, int i) {
        this.type = i;
        this.sheet = profilePanelBottomSheet;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 dismisses the sheet; any other type opens the image picker.
        switch (this.type) {
            case 0:
                ProfilePanelBottomSheet sheet = this.sheet;
                sheet.dismiss();
                return;
            default:
                // A static helper on the sheet class, given this listener's sheet instance.
                ProfilePanelBottomSheet.openImagePicker(this.sheet);
                return;
        }
    }
}
