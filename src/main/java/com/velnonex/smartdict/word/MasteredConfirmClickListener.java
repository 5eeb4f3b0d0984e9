/*
 * Click listener bound to one mastered-confirm dialog, which either closes the dialog or runs its
 * static confirm handler. The choice is fixed by the kind given at construction.
 */
package com.velnonex.smartdict.word;

import android.view.View;

public final class MasteredConfirmClickListener implements View.OnClickListener {
    public final int kind;
    public final MasteredConfirmDialog dialog;

    public MasteredConfirmClickListener(MasteredConfirmDialog masteredConfirmDialog, int kind) {
        this.kind = kind;
        this.dialog = masteredConfirmDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        MasteredConfirmDialog masteredConfirmDialog = this.dialog;
        // Kind 0 dismisses the dialog; every other value, not only 1, runs the confirm handler.
        switch (kind) {
            case 0:
                masteredConfirmDialog.dismiss();
                return;
            default:
                // The handler is static, so the dialog is passed in explicitly.
                MasteredConfirmDialog.onConfirmClick(masteredConfirmDialog);
                return;
        }
    }
}
