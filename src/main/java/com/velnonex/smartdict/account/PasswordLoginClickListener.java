package com.velnonex.smartdict.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import kotlin.text.StringsKt;

/**
 * Checks the password dialog's fields and starts the login in the activity's lifecycle scope.
 */
public final class PasswordLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText accountInput;
    public final TextView errorView;
    public final MaterialButton loginButton;
    public final EditText passwordInput;
    public final AlertDialog dialog;

    public PasswordLoginClickListener(EditText editText, EditText editText2, TextView textView, LoginActivity activity, MaterialButton materialButton, AlertDialog loginDialog) {
        this.accountInput = editText;
        this.passwordInput = editText2;
        this.errorView = textView;
        this.activity = activity;
        this.loginButton = materialButton;
        this.dialog = loginDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String obj = StringsKt.trim((CharSequence) this.accountInput.getText().toString()).toString();
        String obj2 = this.passwordInput.getText().toString();
        // Both values must be non-empty. The password is used exactly as typed, and the account
        // after trimming.
        if (obj.length() != 0 && obj2.length() != 0) {
            this.errorView.setVisibility(8);
            // The button is disabled and shows progress text. The login request receives it and
            // the error view.
            this.loginButton.setEnabled(false);
            this.loginButton.setText(this.activity.getString(2131820820));
            this.activity.passwordLogin(obj, obj2, this.dialog, this.errorView, this.loginButton);
            return;
        }
        // Empty input only shows the error, and no login starts.
        this.errorView.setText(this.activity.getString(2131820822));
        this.errorView.setVisibility(0);
    }
}
