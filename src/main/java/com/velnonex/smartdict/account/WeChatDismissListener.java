/*
 * Stops WeChatAuthManager's QR authorization whenever the attached dialog is dismissed, whatever
 * the cause.
 */
package com.velnonex.smartdict.account;

import android.content.DialogInterface;

public final class WeChatDismissListener implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        WeChatAuthManager.INSTANCE.stopQrAuth();
    }
}
