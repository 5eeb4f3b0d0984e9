/*
 * Restarts QR login when the refresh button is clicked. It stores the QR dialog's button, image,
 * expired hint, progress bar, status text, activity and OAuthListener, and passes them unchanged
 * to LoginActivity.startQrLogin. This is the same call LoginDialogClickListener makes when the
 * dialog first opens.
 */
package com.velnonex.smartdict.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public final class QrRefreshClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    /**
     * In LoginDialogClickListener this is the instance from activity.qrLoginListener, shared with
     * the first QR round.
     */
    public final OAuthListener listener;
    public final ProgressBar progressBar;
    public final ImageView qrImage;
    public final MaterialButton refreshButton;
    public final TextView expiredHint;
    public final TextView statusText;

    public QrRefreshClickListener(MaterialButton refreshButton, ImageView qrImage, TextView expiredHint, ProgressBar progressBar, TextView statusText, LoginActivity activity, OAuthListener qrLoginListener) {
        this.refreshButton = refreshButton;
        this.qrImage = qrImage;
        this.expiredHint = expiredHint;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.activity = activity;
        this.listener = qrLoginListener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click starts a new round with the same widgets and listener, so results land in
        // this dialog's views.
        LoginActivity.startQrLogin(this.refreshButton, this.qrImage, this.expiredHint, this.progressBar, this.statusText, this.activity, this.listener);
    }
}
