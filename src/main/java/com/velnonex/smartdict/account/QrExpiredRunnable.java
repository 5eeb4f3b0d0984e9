package com.velnonex.smartdict.account;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Marks the QR code as expired: it dims the image, shows the hint and sets the status text.
 */
public final class QrExpiredRunnable implements Runnable {
    public final LoginActivity activity;
    public final TextView expiredHint;
    public final AlertDialog dialog;
    public final ImageView qrImage;
    public final TextView statusText;

    public QrExpiredRunnable(AlertDialog qrDialog, ImageView imageView, TextView textView, TextView textView2, LoginActivity loginActivity) {
        this.dialog = qrDialog;
        this.qrImage = imageView;
        this.expiredHint = textView;
        this.statusText = textView2;
        this.activity = loginActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing once the dialog is no longer showing, so a late run leaves dismissed views
        // alone.
        if (!this.dialog.isShowing()) {
            return;
        }
        this.qrImage.setAlpha(0.25f);
        this.expiredHint.setVisibility(0);
        String string = this.activity.getString(2131820831);
        this.statusText.setText(string);
    }
}
