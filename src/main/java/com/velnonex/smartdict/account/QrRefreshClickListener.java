package com.velnonex.smartdict.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * Re-runs startQrLogin with the views and listener the dialog first used, so a refreshed code
 * reports to the same dialog.
 */
public final class QrRefreshClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final OAuthListener listener;
    public final ProgressBar progressBar;
    public final ImageView qrImage;
    public final MaterialButton refreshButton;
    public final TextView statusText;
    public final TextView hintText;

    public QrRefreshClickListener(MaterialButton materialButton, ImageView imageView, TextView textView, ProgressBar progressBar, TextView textView2, LoginActivity activity, OAuthListener qrLoginListener) {
        this.refreshButton = materialButton;
        this.qrImage = imageView;
        // The third argument is the expired-hint view, stored as statusText. The fifth is the
        // status text view, stored as hintText.
        this.statusText = textView;
        this.progressBar = progressBar;
        this.hintText = textView2;
        this.activity = activity;
        this.listener = qrLoginListener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LoginActivity.startQrLogin(this.refreshButton, this.qrImage, this.statusText, this.progressBar, this.hintText, this.activity, this.listener);
    }
}
