/*
 * When the logout dialog's button is confirmed, it starts logout for the profile screen. It
 * ignores which button was pressed.
 */
package com.velnonex.smartdict.profile;

import android.content.DialogInterface;

public final class LogoutDialogClickListener implements DialogInterface.OnClickListener {

    public final ProfileActivity activity;

    public LogoutDialogClickListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ProfileActivity activity = this.activity;
        // Type 0 makes the callback re-initialise the user service with this activity whenever
        // performLogout invokes it.
        ProfileRetryCallback callback = new ProfileRetryCallback(activity, 0);
        StudyReminderLogout.performLogout(activity, callback);
    }
}
