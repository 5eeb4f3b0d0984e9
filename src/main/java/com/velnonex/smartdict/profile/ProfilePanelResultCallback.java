/*
 * Activity-result callback shared by two of a ProfilePanelBottomSheet's launchers. Type 0 expects
 * a Uri from image picking. Any other type expects a Boolean from a permission request. Each
 * result is passed to the matching static handler on the sheet.
 */
package com.velnonex.smartdict.profile;

import android.net.Uri;

public final class ProfilePanelResultCallback implements androidx.activity.result.ActivityResultCallback<Object> {
    // Selects which result this callback handles
    public final int type;
    public final ProfilePanelBottomSheet sheet;

    public ProfilePanelResultCallback(ProfilePanelBottomSheet sheet, int type) {
        this.type = type;
        this.sheet = sheet;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.type) {
            case 0:
                ProfilePanelBottomSheet.onImageSelected(this.sheet, (Uri) result);
                return;
            default:
                ProfilePanelBottomSheet.onNotificationPermissionResult(this.sheet, (Boolean) result);
                return;
        }
    }
}
