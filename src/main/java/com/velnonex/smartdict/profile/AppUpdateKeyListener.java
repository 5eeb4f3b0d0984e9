/*
 * Marks back-key releases as handled by returning true. Back-key presses and every other key
 * return false, so the dialog processes them as usual.
 */
package com.velnonex.smartdict.profile;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class AppUpdateKeyListener implements DialogInterface.OnKeyListener {
    public AppUpdateKeyListener() {
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Consume back-key releases
        return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP;
    }
}
