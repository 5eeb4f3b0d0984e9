/*
 * A no-argument callback that calls the sheet's reloadStudyReport with the recycler view fixed at
 * construction.
 */
package com.velnonex.smartdict.profile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SheetAction(private val sheet: ProfilePanelBottomSheet, private val recyclerView: RecyclerView, private val textView: TextView) : () -> Unit {

    override fun invoke() {
        sheet.reloadStudyReport(recyclerView)
    }
}
