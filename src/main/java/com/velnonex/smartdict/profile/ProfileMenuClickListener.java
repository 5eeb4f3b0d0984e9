/*
 * Handles clicks on the profile screen's menu entries. Each instance is bound to one
 * ProfileActivity, and the type picks the entry. Type 0 finishes the activity. Types 1 and 5, and
 * any value outside 0 to 7, open profile editing. Types 2 and 7 show the profile panel sheet in
 * settings mode. Type 3 starts login, type 4 asks for confirmation before logging out, and type 6
 * records an analytics event and then opens the VIP modal.
 */
package com.velnonex.smartdict.profile;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velnonex.smartdict.R;
import com.velnonex.smartdict.account.IUserService;
import com.velnonex.smartdict.baselib.ServiceManager;
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker;

import java.util.Map;

public final class ProfileMenuClickListener implements View.OnClickListener {
    // Selects which menu action this listener performs
    public final int type;
    public final ProfileActivity activity;

    public ProfileMenuClickListener(ProfileActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                this.activity.openEditProfile();
                return;
            case 2:
                ProfilePanelBottomSheet.Companion.show(this.activity, ProfilePanelBottomSheet.MODE_SETTINGS);
                return;
            case 3:
                {
                    IUserService service = ServiceManager.getService(IUserService.class);
                    // If getService returns null, the tap does nothing and no login is attempted.
                    if (service != null) {
                        service.login(this.activity);
                    }
                    return;
                }
            case 4:
                {
                    // Ask for confirmation before logging out
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    String title = this.activity.getString(2131821059);
                    builder.setTitle(title);
                    builder.setMessage("\u786e\u5b9a\u9000\u51fa\u767b\u5f55\uff1f");
                    // Logging out happens only through LogoutDialogClickListener on the positive
                    // button, never directly from this click.
                    builder.setPositiveButton("\u9000\u51fa", new LogoutDialogClickListener(this.activity));
                    // With a null listener, the negative button only closes the dialog and leaves
                    // the user logged in.
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.show();
                    return;
                }
            case 5:
                this.activity.openEditProfile();
                return;
            case 6:
                {
                    // The event's parameters consist of a single entry, menu_id set to vip_center.
                    Map map = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("menu_id", "vip_center"));
                    // The event is tracked before navigating, so it is recorded even if
                    // openVipModal throws.
                    AnalyticsTracker.INSTANCE.trackEvent("profile_menu_click", map);
                    this.activity.openVipModal();
                    return;
                }
            case 7:
                ProfilePanelBottomSheet.Companion.show(this.activity, ProfilePanelBottomSheet.MODE_SETTINGS);
                return;
            default:
                this.activity.openEditProfile();
                return;
        }
    }
}
