/*
 * Switches a page between loading, content and error overlays. Content views are made INVISIBLE
 * rather than GONE, so they keep their layout space while the progress bar or error panel sits
 * over them. The views in extraHideOnOverlay are collapsed with GONE instead. Each method sets
 * every managed view, so the last call decides the state.
 */
package com.velnonex.smartdict.baselib.ui

import android.view.View
import android.widget.TextView

/**
 * 叠加型加载/错误状态：加载或失败时隐藏内容视图。
 */
class SubPageOverlayBinder(
    private val panelError: View,
    private val tvError: TextView,
    private val progressLoading: View,
    private val contentViews: List<View>,
    private val extraHideOnOverlay: List<View> = emptyList(),
    onRetry: () -> Unit,
) {
    init {
        // The retry button is searched for inside the error panel and is optional: if the panel
        // has no such child, the ?. call skips it and only a tap on the panel retries.
        panelError.findViewById<View>(panelError.idByName("btn_retry"))?.setOnClickListener { onRetry() }
        panelError.setOnClickListener { onRetry() }
    }

    fun showLoading() {
        progressLoading.visibility = View.VISIBLE
        panelError.visibility = View.GONE
        setAllVisibility(View.INVISIBLE, contentViews)
        setAllVisibility(View.GONE, extraHideOnOverlay)
    }

    fun showContent() {
        progressLoading.visibility = View.GONE
        panelError.visibility = View.GONE
        setAllVisibility(View.VISIBLE, contentViews)
        setAllVisibility(View.VISIBLE, extraHideOnOverlay)
    }

    fun showError(message: String) {
        tvError.text = message
        progressLoading.visibility = View.GONE
        panelError.visibility = View.VISIBLE
        setAllVisibility(View.INVISIBLE, contentViews)
        setAllVisibility(View.GONE, extraHideOnOverlay)
    }

    companion object {
        private fun setAllVisibility(visibility: Int, views: List<View>) {
            views.forEach { it.visibility = visibility }
        }
    }
}
