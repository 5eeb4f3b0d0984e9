/*
 * Closes an AlertDialog when its view is clicked. The kind value picks a switch branch, and both
 * branches, 0 and any other value, call dismiss.
 */
package com.velnonex.smartdict.account;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    /**
     * Keeps the dialog to close and the kind code. Both are public and final.
     */
    public DialogDismissClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
