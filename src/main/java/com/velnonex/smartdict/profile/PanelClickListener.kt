package com.velnonex.smartdict.profile

import android.view.View
import android.widget.TextView

/**
 * kind 0 calls adjust with -1 and any other kind with +1.
 */
class PanelClickListener(private val sheet: ProfilePanelBottomSheet, private val view: TextView, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(clicked: View?) {
        when (kind) {
            0 -> {
                sheet.adjust(view, -1)
            }
            else -> {
                sheet.adjust(view, 1)
            }
        }
    }
}
