/*
 * A Function0 whose type picks one of three actions on its target. Type 0 reads the "release"
 * argument of an AppUpdateDialog and returns it as an AppUpdateReleaseDto. Type 1 reloads a
 * PayHistoryActivity's pay history. Any other type finishes a ProfilePanelActivity. Only type 0
 * returns a meaningful value; the other types return Unit.
 */
package com.velnonex.smartdict.profile;

import android.os.Bundle;

import com.velnonex.smartdict.network.model.AppUpdateReleaseDto;

import java.io.Serializable;

public final class ProfileActionSupplier implements kotlin.jvm.functions.Function0<Object> {
    // Selects which action this supplier performs
    public final int type;
    public final Object target;

    public ProfileActionSupplier(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                {
                    AppUpdateDialog dialog = (AppUpdateDialog) this.target;
                    Bundle arguments = dialog.getArguments();
                    AppUpdateReleaseDto release = null;
                    Serializable serializable;
                    if (arguments != null) {
                        serializable = arguments.getSerializable("release");
                    } else {
                        serializable = null;
                    }
                    // Because instanceof is false for null, a missing bundle, a missing key or a
                    // value of another type all leave release null.
                    if (serializable instanceof AppUpdateReleaseDto) {
                        release = (AppUpdateReleaseDto) serializable;
                    }
                    // Fall back to a release with default values
                    return release == null ? new AppUpdateReleaseDto() : release;
                }
            case 1:
                ((PayHistoryActivity) this.target).loadPayHistory();
                return kotlin.Unit.INSTANCE;
            default:
                ((ProfilePanelActivity) this.target).finish();
                return kotlin.Unit.INSTANCE;
        }
    }
}
