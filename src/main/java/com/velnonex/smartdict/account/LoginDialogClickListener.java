package com.velnonex.smartdict.account;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.velnonex.smartdict.R;

/**
 * Shared click handler for the login entry points. action 0 calls startWeChatLogin, 1 opens the QR
 * dialog, and any other value opens the password dialog.
 */
public final class LoginDialogClickListener implements View.OnClickListener {
    public final int action;
    public final LoginActivity activity;

    public LoginDialogClickListener(LoginActivity loginActivity, int i) {
        this.action = i;
        this.activity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                activity.wechatLogin();
                return;
            case 1:
                // The layout is inflated with a null parent because the dialog's window hosts it,
                // not a view group.
                View inflate2 = activity.getLayoutInflater().inflate(2131427402, null);
                ImageView imageView = (ImageView) inflate2.findViewById(R.id.login_qr_image);
                ProgressBar progressBar = (ProgressBar) inflate2.findViewById(R.id.login_qr_progress);
                TextView textView2 = (TextView) inflate2.findViewById(R.id.login_qr_expired_hint);
                TextView textView3 = (TextView) inflate2.findViewById(R.id.login_qr_status_text);
                MaterialButton materialButton2 = (MaterialButton) inflate2.findViewById(R.id.login_qr_refresh_btn);
                AlertDialog.Builder qrBuilder = new AlertDialog.Builder(activity);
                qrBuilder.setView(inflate2);
                AlertDialog qrDialog = qrBuilder.create();
                Window window3 = qrDialog.getWindow();
                if (window3 != null) {
                    // Color 0 is a fully transparent background, so only the inflated layout's
                    // drawing shows around the content.
                    window3.setBackgroundDrawable(new ColorDrawable(0));
                }
                // One listener instance serves the first QR request and every refresh, so they all
                // update the same dialog views.
                OAuthListener qrLoginListener = activity.qrLoginListener(qrDialog, progressBar, imageView, textView3, textView2, materialButton2);
                materialButton2.setOnClickListener(new QrRefreshClickListener(materialButton2, imageView, textView2, progressBar, textView3, activity, qrLoginListener));
                ((TextView) inflate2.findViewById(R.id.login_qr_switch_password)).setOnClickListener(new DialogDismissClickListener(qrDialog, 1));
                // Any dismissal, including the switch-password link, stops QR authorization
                // through WeChatAuthManager.
                qrDialog.setOnDismissListener(new WeChatDismissListener());
                qrDialog.show();
                // The width is 320 dp in pixels, truncated. A density of 2.75 gives 880, and 1.33
                // gives 425 from 425.6. A height of -2 is WRAP_CONTENT.
                int fromDpi2 = (int) (activity.getResources().getDisplayMetrics().density * 320);
                Window window4 = qrDialog.getWindow();
                if (window4 != null) {
                    // Sizing runs after show(). getWindow() may return null, so each lookup is
                    // checked.
                    window4.setLayout(fromDpi2, -2);
                }
                // The first QR request starts only after the dialog is shown and sized. The
                // refresh button repeats this same call.
                LoginActivity.startQrLogin(materialButton2, imageView, textView2, progressBar, textView3, activity, qrLoginListener);
                return;
            default:
                View inflate = activity.getLayoutInflater().inflate(2131427397, null);
                EditText editText2 = (EditText) inflate.findViewById(R.id.login_pwd_account_input);
                EditText editText3 = (EditText) inflate.findViewById(R.id.login_pwd_password_input);
                TextView textView = (TextView) inflate.findViewById(R.id.login_pwd_error_hint);
                MaterialButton materialButton = (MaterialButton) inflate.findViewById(R.id.login_pwd_do_login);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(inflate);
                AlertDialog loginDialog = builder.create();
                Window window = loginDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                }
                // The login listener receives the dialog as well as the views, so the login task
                // can act on it.
                materialButton.setOnClickListener(new PasswordLoginClickListener(editText2, editText3, textView, activity, materialButton, loginDialog));
                ((TextView) inflate.findViewById(R.id.login_pwd_switch_qr)).setOnClickListener(new DialogDismissClickListener(loginDialog, 0));
                loginDialog.show();
                int fromDpi = (int) (activity.getResources().getDisplayMetrics().density * 320);
                Window window2 = loginDialog.getWindow();
                if (window2 != null) {
                    window2.setLayout(fromDpi, -2);
                    return;
                }
                return;
        }
    }
}
