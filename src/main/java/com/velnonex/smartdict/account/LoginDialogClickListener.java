/*
 * Builds and shows the login dialogs on demand. Each dialog is inflated without a parent, gets a
 * transparent window, is wired to listener classes from this package, is shown, and is then sized
 * to 320 dp wide. The QR path asks LoginActivity.qrLoginListener for one OAuthListener. That
 * listener is shared by the refresh button and the first startQrLogin call, and closing the dialog
 * stops QR auth through WeChatDismissListener. The password path passes its inputs, error hint,
 * button and dialog to PasswordLoginClickListener, which calls back into LoginActivity.
 */
package com.velnonex.smartdict.account;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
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
 * Shared click handler for the login entry points. action 0 calls wechatLogin, 1 opens the QR
 * dialog, and any other value opens the password dialog.
 */
public final class LoginDialogClickListener implements View.OnClickListener {
    /**
     * Branch code fixed when the listener is built: 0, 1, or anything else.
     */
    public final int action;
    /**
     * Supplies the inflater, the resources for the dp-to-pixel width, and the login calls.
     */
    public final LoginActivity activity;

    public LoginDialogClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                activity.wechatLogin();
                return;
            case 1:
                // Inflated with a null parent, so the view has no parent until the dialog takes it
                // through setView.
                View qrView = activity.getLayoutInflater().inflate(2131427402, null);
                ImageView qrImage = (ImageView) qrView.findViewById(R.id.login_qr_image);
                ProgressBar progressBar = (ProgressBar) qrView.findViewById(R.id.login_qr_progress);
                TextView expiredHint = (TextView) qrView.findViewById(R.id.login_qr_expired_hint);
                TextView statusText = (TextView) qrView.findViewById(R.id.login_qr_status_text);
                MaterialButton refreshButton = (MaterialButton) qrView.findViewById(R.id.login_qr_refresh_btn);
                AlertDialog.Builder qrBuilder = new AlertDialog.Builder(activity);
                qrBuilder.setView(qrView);
                // The dialog must be created before its window can be read, and getWindow is
                // null-checked before use.
                AlertDialog qrDialog = qrBuilder.create();
                Window qrWindow = qrDialog.getWindow();
                if (qrWindow != null) {
                    // A fully transparent background, so only the inflated layout's drawing shows
                    // around the content.
                    qrWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // A single OAuthListener is built for this dialog's views. The same object goes to
                // the refresh listener and to the first startQrLogin call, so every round reports
                // to the same widgets.
                OAuthListener qrLoginListener = activity.qrLoginListener(qrDialog, progressBar, qrImage, statusText, expiredHint, refreshButton);
                refreshButton.setOnClickListener(new QrRefreshClickListener(refreshButton, qrImage, expiredHint, progressBar, statusText, activity, qrLoginListener));
                ((TextView) qrView.findViewById(R.id.login_qr_switch_password)).setOnClickListener(new DialogDismissClickListener(qrDialog, 1));
                // Any dismissal, whether by the link, the back key or a tap outside, calls
                // WeChatAuthManager.stopQrAuth.
                qrDialog.setOnDismissListener(new WeChatDismissListener());
                qrDialog.show();
                // The width is 320 dp in pixels, truncated. A density of 2.75 gives 880, and 1.33
                // gives 425 from 425.6. The height wraps the content.
                int qrWidthPx = (int) (activity.getResources().getDisplayMetrics().density * 320);
                // The window is read again after show and sized only if it is present. The width
                // is in pixels and the height wraps the content.
                Window shownQrWindow = qrDialog.getWindow();
                if (shownQrWindow != null) {
                    shownQrWindow.setLayout(qrWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Starts the first QR round as soon as the dialog is visible, using the same views
                // and listener that the refresh button reuses later.
                LoginActivity.startQrLogin(refreshButton, qrImage, expiredHint, progressBar, statusText, activity, qrLoginListener);
                return;
            default:
                // The password layout is also inflated with a null parent and then hosted by the
                // dialog.
                View passwordView = activity.getLayoutInflater().inflate(2131427397, null);
                EditText accountInput = (EditText) passwordView.findViewById(R.id.login_pwd_account_input);
                EditText passwordInput = (EditText) passwordView.findViewById(R.id.login_pwd_password_input);
                TextView errorHint = (TextView) passwordView.findViewById(R.id.login_pwd_error_hint);
                MaterialButton loginButton = (MaterialButton) passwordView.findViewById(R.id.login_pwd_do_login);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(passwordView);
                AlertDialog loginDialog = builder.create();
                Window loginWindow = loginDialog.getWindow();
                if (loginWindow != null) {
                    loginWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // The login button's handler gets both inputs, the error hint, the button itself
                // and the dialog. LoginActivity.passwordLogin later receives all of them except
                // the inputs.
                loginButton.setOnClickListener(new PasswordLoginClickListener(accountInput, passwordInput, errorHint, activity, loginButton, loginDialog));
                ((TextView) passwordView.findViewById(R.id.login_pwd_switch_qr)).setOnClickListener(new DialogDismissClickListener(loginDialog, 0));
                loginDialog.show();
                // Same 320 dp width as the QR dialog, computed from the current display density
                // and truncated to an int.
                int loginWidthPx = (int) (activity.getResources().getDisplayMetrics().density * 320);
                Window shownLoginWindow = loginDialog.getWindow();
                if (shownLoginWindow != null) {
                    shownLoginWindow.setLayout(loginWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
                    return;
                }
                return;
        }
    }
}
