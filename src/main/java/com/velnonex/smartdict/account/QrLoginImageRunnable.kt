/*
 * Shows a downloaded QR image in the login dialog once it runs, or an error state if the bytes do
 * not decode. Nothing happens if the dialog has already been dismissed.
 */
package com.velnonex.smartdict.account

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.velnonex.smartdict.R
import androidx.appcompat.app.AlertDialog

internal class QrLoginImageRunnable(
    private val dialog: AlertDialog,
    private val imageBytes: ByteArray?,
    private val progressBar: ProgressBar,
    private val qrImage: ImageView,
    private val statusText: TextView,
    private val activity: LoginActivity,
    private val expiredHint: TextView,
    private val retryButton: MaterialButton
) : Runnable {
    override fun run() {
        if (!dialog.isShowing) return
        // Null bytes skip decoding, and decodeByteArray returns null for data it cannot decode, so
        // both cases take the error branch.
        val bitmap = imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap != null) {
            progressBar.visibility = View.GONE
            qrImage.setImageBitmap(bitmap)
            // Opacity is set to full explicitly so an earlier alpha on the same view does not
            // carry over.
            qrImage.alpha = 1f
            qrImage.visibility = View.VISIBLE
            statusText.text = activity.getString(R.string.qr_login_scan_hint)
        } else {
            LoginActivity.showQrError(progressBar, qrImage, expiredHint, statusText, retryButton, activity.getString(R.string.qr_login_load_failed))
        }
    }
}
