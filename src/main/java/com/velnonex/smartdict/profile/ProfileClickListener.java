package com.velnonex.smartdict.profile;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Type 0 dismisses an AboutPlatformDialog and 1 finishes DebugActivity. Type 2 passes the close to
 * EditProfileSheet and 3 finishes PayHistoryActivity. Any other type invokes a Function0 target.
 */
public final class ProfileClickListener implements View.OnClickListener {
    // Selects which click action this listener performs
    public final int type;
    public final Object target;

    public ProfileClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The runtime class of target must match the type, or the cast throws on click.
        switch (this.type) {
            case 0:
                {
                    DialogFragment fragment = (AboutPlatformDialog) this.target;
                    fragment.dismissAllowingStateLoss();
                    return;
                }
            case 1:
                {
                    Activity activity = (DebugActivity) this.target;
                    activity.finish();
                    return;
                }
            case 2:
                ((EditProfileSheet) this.target).dismiss();
                return;
            case 3:
                {
                    Activity activity = (PayHistoryActivity) this.target;
                    activity.finish();
                    return;
                }
            default:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
        }
    }
}
