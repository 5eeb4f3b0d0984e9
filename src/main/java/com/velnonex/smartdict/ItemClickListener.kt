package com.velnonex.smartdict

import android.view.View

/**
 * Hands the bound item to the click callback. kind tells the list rows apart (4 article card,
 * 5 featured card); both do the same.
 */
internal class ItemClickListener<T>(
    private val item: T,
    private val kind: Int,
    private val onClick: (T) -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View) {
        onClick(item)
    }
}
