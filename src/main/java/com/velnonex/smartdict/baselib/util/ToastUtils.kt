/*
 * Shows long toasts through three equivalent entry points.
 */
package com.velnonex.smartdict.baselib.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    fun showLongToast(ctx: Context, text: String) {
        // The application context is used, so the toast does not hold a reference to an Activity
        // context.
        Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    /**
     * JvmStatic lets Java callers use ToastUtils.showToast directly.
     */
    @JvmStatic
    fun showToast(ctx: Context, text: String) = showLongToast(ctx, text)

    fun show(ctx: Context, text: String) = showLongToast(ctx, text)
}
