/*
 * Every RecyclerView scroll, whatever its dx and dy, makes the activity recompute its sticky
 * visibility.
 */
package com.velnonex.smartdict.knowledge

import androidx.recyclerview.widget.RecyclerView

class BindViewsScrollListener(private val activity: KnowledgeDetailActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        activity.updateStickyVisibility()
    }
}
