/*
 * Makes a chip group behave as single-select. When a chip turns checked, its value goes into the
 * shared holder and every other checked chip in the group is unchecked.
 */
package com.velnonex.smartdict.profile

import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlin.jvm.internal.Ref

class ChipCheckListener(private val selectedHolder: Ref.ObjectRef<String>, private val value: String, private val group: ChipGroup, private val chip: Chip) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // An uncheck leaves the holder alone, so it keeps the last checked value.
        if (checked) {
            selectedHolder.element = value
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i) as? Chip
                if (child != null && child !== chip && child.isChecked) {
                    child.isChecked = false
                }
            }
        }
    }
}
