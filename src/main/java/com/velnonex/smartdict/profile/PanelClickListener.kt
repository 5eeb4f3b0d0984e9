/*
 * Turns a click into a step of the sheet's adjustMistake on a fixed text view.
 */
package com.velnonex.smartdict.profile

import android.view.View
import android.widget.TextView

/**
 * kind 0 calls adjustMistake with -1 and any other kind with +1.
 */
class PanelClickListener(private val sheet: ProfilePanelBottomSheet, private val view: TextView, private val kind: Int) :
    View.OnClickListener {
    /**
     * The clicked view takes no part; the constructor's text view is always passed.
     */
    override fun onClick(clicked: View?) {
        when (kind) {
            0 -> {
                sheet.adjustMistake(view, -1)
            }
            else -> {
                sheet.adjustMistake(view, 1)
            }
        }
    }
}
