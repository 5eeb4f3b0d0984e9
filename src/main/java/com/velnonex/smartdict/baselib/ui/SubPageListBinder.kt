/*
 * Drives one sub-page through four exclusive states (loading, empty, list, error) by toggling a
 * list view, an empty view, and a progress bar and error panel that are looked up in root by
 * resource name. Each show method sets every managed view, so the methods can be called in any
 * order and the last call decides what is on screen. The views in extraHideOnEmpty are visible
 * only in the list state and hidden in the other three.
 */
package com.velnonex.smartdict.baselib.ui

import android.view.View
import android.widget.TextView

class SubPageListBinder(
    root: View,
    private val list: View,
    private val empty: View,
    private val extraHideOnEmpty: List<View> = emptyList(),
    onRetry: () -> Unit,
) {
    /**
     * root must contain views named panel_error, tv_error, progress_loading and btn_retry; these
     * lookups are not null-checked, so a missing one fails here or in init.
     */
    private val panelError = root.findViewById<View>(root.idByName("panel_error"))
    private val tvError = root.findViewById<TextView>(root.idByName("tv_error"))
    private val progress = root.findViewById<View>(root.idByName("progress_loading"))
    private val btnRetry = root.findViewById<View>(root.idByName("btn_retry"))

    init {
        // Both the button and a tap anywhere on the error panel call onRetry.
        btnRetry.setOnClickListener { onRetry() }
        panelError.setOnClickListener { onRetry() }
    }

    fun showLoading() {
        progress.visibility = View.VISIBLE
        panelError.visibility = View.GONE
        list.visibility = View.GONE
        empty.visibility = View.GONE
        extraHideOnEmpty.forEach { it.visibility = View.GONE }
    }

    fun showEmpty() {
        progress.visibility = View.GONE
        panelError.visibility = View.GONE
        list.visibility = View.GONE
        empty.visibility = View.VISIBLE
        extraHideOnEmpty.forEach { it.visibility = View.GONE }
    }

    /**
     * 列表有数据：与空页对称，恢复 [extraHideOnEmpty] 中被 [showEmpty] 隐藏的视图。
     */
    fun showList() {
        progress.visibility = View.GONE
        panelError.visibility = View.GONE
        list.visibility = View.VISIBLE
        empty.visibility = View.GONE
        extraHideOnEmpty.forEach { it.visibility = View.VISIBLE }
    }

    fun showError(message: String) {
        tvError.text = message
        progress.visibility = View.GONE
        panelError.visibility = View.VISIBLE
        list.visibility = View.GONE
        empty.visibility = View.GONE
        extraHideOnEmpty.forEach { it.visibility = View.GONE }
    }
}
