/*
 * Shows a privacy consent dialog that cannot be cancelled. Each button gives a shared click
 * listener a result handler and a code, 0 for exit and 1 for agree. The activity must be a
 * SplashActivity, because it is cast for the handlers.
 */
package com.velnonex.smartdict.splash

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velnonex.smartdict.R

object PrivacyConsentDialog {

    fun show(activity: Activity, onConsent: () -> Unit) {
        // A dialog cannot be shown on a closing activity, so nothing is shown then.
        if (activity.isFinishing || activity.isDestroyed) return

        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.privacy_dialog_title)
            .setMessage(R.string.privacy_dialog_message)
            .setCancelable(false)
            .setNegativeButton(R.string.exit_app, ConsentDialogClickListener(ConsentResultHandler(activity as SplashActivity), 0))
            .setPositiveButton(R.string.agree_and_continue, ConsentDialogClickListener(ConsentResultHandler(activity), 1))
            .show()
    }
}
