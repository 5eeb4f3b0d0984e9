/*
 * Gives feedback after a pull-to-refresh: an optional long success toast, then an error state on
 * the tab binder when no data was loaded. showRefreshFeedback calls showToastIfNeeded first, so
 * both can appear together.
 */
package com.velnonex.smartdict.baselib.util

import android.content.Context

import androidx.fragment.app.Fragment

import com.velnonex.smartdict.baselib.R
import com.velnonex.smartdict.baselib.ui.TabLoadStateBinder

object PullRefreshToast {
    fun showRefreshFeedback(
        fragment: Fragment,
        showToast: Boolean,
        isLoaded: Boolean,
        binder: TabLoadStateBinder,
    ) {
        // requireContext throws if the fragment is not attached, so call this only while it is
        // attached.
        val ctx = fragment.requireContext()
        showToastIfNeeded(ctx, showToast)
        if (!isLoaded) {
            // The toast and this error are independent, so a success toast can be shown alongside
            // the "no data" error.
            binder.showError(fragment.getString(R.string.error_no_data))
        }
    }

    fun showToastIfNeeded(context: Context, showToast: Boolean) {
        if (showToast) {
            ToastUtils.showLongToast(
                context,
                context.getString(R.string.msg_refresh_success)
            )
        }
    }
}
