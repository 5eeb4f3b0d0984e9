/*
 * Handles two toolbar taps on the profile panel screen, using the type code fixed at construction.
 */
package com.velnonex.smartdict.profile;

import android.view.View;


public final class ProfilePanelClickListener2 implements View.OnClickListener {

    public final int type;

    public final ProfilePanelActivity activity;

    public ProfilePanelClickListener2(ProfilePanelActivity profilePanelActivity, int i) {
        this.type = i;
        this.activity = profilePanelActivity;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 marks all notifications read; any other type finishes the activity.
        switch (this.type) {
            case 0:
                ProfilePanelActivity activity = this.activity;
                // Delegates to the activity, which owns the notification state.
                activity.markAllNotificationsFromToolbar();
                return;
            default:
                ProfilePanelActivity activity2 = this.activity;
                // Closes the screen.
                activity2.finish();
                return;
        }
    }
}
