/*
 * Sets a view's width to item.percent, clamped to 0..100, of its parent's width, then requests
 * layout. For example, a 400px parent at 25 gives 100px, and at 130 gives 400px.
 */
package com.velnonex.smartdict.book

import android.view.View
import com.velnonex.smartdict.network.model.BookCoverageItemDto

class CoverWidthUpdater(
    val view: View,
    val item: BookCoverageItemDto
) : Runnable {
    override fun run() {
        val parent = view.parent as View
        val limit = parent.width
        view.layoutParams.width = (limit * item.percent.coerceIn(0, 100) / 100f).toInt()
        view.requestLayout()
    }
}
