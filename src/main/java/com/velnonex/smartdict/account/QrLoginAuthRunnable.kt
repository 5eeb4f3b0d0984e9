/*
 * Handles the result of a QR-code login authorization on the UI side once it is posted to run. If
 * the dialog is still showing, an OK code with a non-blank auth code updates the status and starts
 * exchangeAuthCode in the activity's lifecycle scope. A cancel code closes the dialog, and a
 * timeout or any other code shows an error through LoginActivity.showQrError with its own message.
 */
package com.velnonex.smartdict.account

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.velnonex.smartdict.R
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.launch

internal class QrLoginAuthRunnable(
    private val dialog: AlertDialog,
    private val authErrCode: OAuthErrCode,
    private val authCode: String?,
    private val expiredHint: TextView,
    private val statusText: TextView,
    private val activity: LoginActivity,
    private val progressBar: ProgressBar,
    private val qrImage: ImageView,
    private val retryButton: MaterialButton
) : Runnable {
    override fun run() {
        // A result that arrives after the dialog is dismissed is dropped, so views that are no
        // longer shown are not changed.
        if (!dialog.isShowing) return
        when {
            // An OK code with a null or blank auth code does not match here and falls through to
            // the generic error branch.
            authErrCode == OAuthErrCode.WechatAuth_Err_OK && !authCode.isNullOrBlank() -> {
                expiredHint.visibility = View.GONE
                statusText.text = activity.getString(R.string.qr_login_logging_in)
                // The exchange is tied to the activity's lifecycle scope, so it is cancelled if
                // the activity is destroyed.
                activity.lifecycleScope.launch { activity.exchangeAuthCode(authCode, dialog, progressBar, qrImage, expiredHint, statusText, retryButton) }
            }

            authErrCode == OAuthErrCode.WechatAuth_Err_Cancel -> dialog.dismiss()
            authErrCode == OAuthErrCode.WechatAuth_Err_Timeout -> {
                LoginActivity.showQrError(progressBar, qrImage, expiredHint, statusText, retryButton, activity.getString(R.string.qr_login_expired))
            }

            else -> LoginActivity.showQrError(progressBar, qrImage, expiredHint, statusText, retryButton, activity.getString(R.string.qr_login_error))
        }
    }
}
