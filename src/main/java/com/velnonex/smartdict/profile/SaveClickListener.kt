/*
 * Forwards a click to ProfilePanelBottomSheet.saveInput with the input, sheet, button, holder and
 * flag fixed at construction; the clicked view takes no part.
 */
package com.velnonex.smartdict.profile

import android.view.View
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class SaveClickListener(private val input: EditText, private val sheet: ProfilePanelBottomSheet, private val button: MaterialButton, private val holder: Ref.ObjectRef<String>, private val flag: Boolean) :
    View.OnClickListener {
    override fun onClick(clicked: View?) {
        ProfilePanelBottomSheet.saveInput(input, sheet, button, holder, flag)
    }
}
