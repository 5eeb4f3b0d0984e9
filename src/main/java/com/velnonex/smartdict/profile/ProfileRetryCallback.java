/*
 * Provides two follow-up actions for the profile screen, as a no-argument function selected by
 * type. Type 0 re-initialises the user service. Any other type reloads the screen's data. Both
 * branches return kotlin.Unit.
 */
package com.velnonex.smartdict.profile;

import com.velnonex.smartdict.account.IUserService;
import com.velnonex.smartdict.baselib.ServiceManager;

public final class ProfileRetryCallback implements kotlin.jvm.functions.Function0<Object> {

    public final int type;

    public final ProfileActivity activity;

    public ProfileRetryCallback(ProfileActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.type) {
            case 0:
                // The service lookup can return null. In that case initialisation is skipped
                // silently and Unit is still returned.
                IUserService iUserService = ServiceManager.getService(IUserService.class);
                if (iUserService != null) {
                    iUserService.init(this.activity);
                }
                return unit;
            default:
                // Reloads the profile data, passing the fixed arguments true and false.
                this.activity.loadData(true, false);
                return unit;
        }
    }
}
