/*
 * Shows or hides an error panel on a pull-to-refresh tab and leaves the content views alone.
 * showError fills in the message, reveals the panel and stops the refresh spinner. hideError only
 * hides the panel, and isErrorShown reads the panel's visibility as the error state.
 */
package com.velnonex.smartdict.baselib.ui

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Tab 页错误面板：出错时显示面板并停止下拉刷新，由用户点重试。
 */
class TabLoadStateBinder(
    root: View,
    private val refresh: SwipeRefreshLayout,
    onRetry: () -> Unit,
) {
    private val panelError = root.findViewById<View>(root.idByName("panel_error"))
    private val tvError = root.findViewById<TextView>(root.idByName("tv_error"))
    private val btnRetry = root.findViewById<View>(root.idByName("btn_retry"))

    init {
        btnRetry.setOnClickListener { onRetry() }
        // The panel starts hidden whatever the layout says; only the button triggers retry, not a
        // tap on the panel.
        panelError.visibility = View.GONE
    }

    fun showError(message: String) {
        tvError.text = message
        panelError.visibility = View.VISIBLE
        refresh.isRefreshing = false
    }

    fun hideError() {
        panelError.visibility = View.GONE
    }

    fun isErrorShown(): Boolean = panelError.visibility == View.VISIBLE
}
