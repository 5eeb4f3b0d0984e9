/*
 * Handles dialog button clicks for a ProfilePanelBottomSheet. Type 0 requests notification
 * permission with the stored action, which must then be a SettingsSaveAction or the cast throws.
 * Any other type opens the notification settings with the same action. The index of the pressed
 * button is ignored.
 */
package com.velnonex.smartdict.profile;

import android.content.DialogInterface;

public final class ProfilePanelDialogListener implements DialogInterface.OnClickListener {
    // Selects which dialog action this listener performs
    public final int type;
    public final ProfilePanelBottomSheet sheet;
    public final kotlin.jvm.functions.Function0 action;

    public ProfilePanelDialogListener(ProfilePanelBottomSheet sheet, kotlin.jvm.functions.Function0 action, int type) {
        this.type = type;
        this.sheet = sheet;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                this.sheet.requestNotificationPermission((SettingsSaveAction) this.action);
                return;
            default:
                this.sheet.openNotificationSettings(this.action);
                return;
        }
    }
}
