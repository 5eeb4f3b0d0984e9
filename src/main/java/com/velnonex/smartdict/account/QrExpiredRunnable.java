/*
 * Marks a QR code as expired when run, but only while its dialog is still showing. The QR image
 * fades to 25% opacity, the expired hint becomes visible, and the status line gets the expired
 * text from a string resource.
 */
package com.velnonex.smartdict.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class QrExpiredRunnable implements Runnable {
    public final LoginActivity activity;
    public final TextView expiredHint;
    public final AlertDialog dialog;
    public final ImageView qrImage;
    public final TextView statusText;

    public QrExpiredRunnable(AlertDialog dialog, ImageView qrImage, TextView expiredHint, TextView statusText, LoginActivity activity) {
        this.dialog = dialog;
        this.qrImage = qrImage;
        this.expiredHint = expiredHint;
        this.statusText = statusText;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // If the dialog has already been dismissed, the views are left untouched.
        if (!this.dialog.isShowing()) {
            return;
        }
        // An alpha of 0.25 leaves the old code faintly visible beneath the expired hint.
        this.qrImage.setAlpha(0.25f);
        this.expiredHint.setVisibility(View.VISIBLE);
        this.statusText.setText(this.activity.getString(2131820831));
    }
}
