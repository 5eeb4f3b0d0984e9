/*
 * Handles clicks on an AppUpdateDialog's buttons. Type 0 starts the download through the dialog.
 * Any other type checks whether the dialog reports a forced update, and then either finishes the
 * app's task or only dismisses the dialog.
 */
package com.velnonex.smartdict.profile;

import android.app.Activity;
import android.view.View;

public final class AppUpdateClickListener implements View.OnClickListener {
    // Selects which click action this listener performs
    public final int type;
    public final AppUpdateDialog dialog;

    public AppUpdateClickListener(AppUpdateDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.dialog.startDownload();
                return;
            default:
                // A forced update closes the app instead of only the dialog
                if (this.dialog.isForceUpdate()) {
                    Activity activity = this.dialog.getActivity();
                    // When getActivity returns null, a forced-update click does nothing and the
                    // dialog stays open.
                    if (activity != null) {
                        activity.finishAffinity();
                    }
                } else {
                    this.dialog.dismissAllowingStateLoss();
                }
                return;
        }
    }
}
