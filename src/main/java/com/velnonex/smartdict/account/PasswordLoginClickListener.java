/*
 * Validates the password dialog's inputs on each click of the login button. If the account or
 * password is empty, it shows an error in the hint view and sends nothing. Otherwise it hides the
 * hint, disables the button, swaps in progress text and calls LoginActivity.passwordLogin.
 */
package com.velnonex.smartdict.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import kotlin.text.StringsKt;

public final class PasswordLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText accountInput;
    /**
     * Shared with passwordLogin, which receives this same view.
     */
    public final TextView errorView;
    /**
     * Disabled before the request starts, so repeated taps cannot send a second request while the
     * button stays disabled.
     */
    public final MaterialButton loginButton;
    public final EditText passwordInput;
    public final AlertDialog dialog;

    public PasswordLoginClickListener(EditText accountInput, EditText passwordInput, TextView errorView, LoginActivity activity, MaterialButton loginButton, AlertDialog dialog) {
        this.accountInput = accountInput;
        this.passwordInput = passwordInput;
        this.errorView = errorView;
        this.activity = activity;
        this.loginButton = loginButton;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kotlin trim removes leading and trailing whitespace. " bob " becomes "bob", and an input
        // of only spaces becomes empty and fails the check.
        String account = StringsKt.trim(this.accountInput.getText().toString()).toString();
        // Not trimmed, so a password of two spaces has length 2 and passes the check.
        String password = this.passwordInput.getText().toString();
        // Both values must be non-empty. The password is used exactly as typed, and the account
        // after trimming.
        if (account.length() != 0 && password.length() != 0) {
            this.errorView.setVisibility(View.GONE);
            // The button is disabled and shows progress text. The login request receives it and
            // the error view.
            this.loginButton.setEnabled(false);
            this.loginButton.setText(this.activity.getString(2131820820));
            this.activity.passwordLogin(account, password, this.dialog, this.errorView, this.loginButton);
            return;
        }
        // Validation failed. No request is sent and the button stays enabled, so the user can
        // correct the input and tap again.
        this.errorView.setText(this.activity.getString(2131820822));
        this.errorView.setVisibility(View.VISIBLE);
    }
}
