/*
 * Confirmation dialog with a skip checkbox row and OK and cancel buttons. The checkbox state lives
 * only in skipChecked, which the row toggles and updateCheckView mirrors on screen. OK goes
 * through MasteredConfirmClickListener to onConfirmClick, which persists the skip choice through
 * MasteredConfirmStore, runs the stored callback and closes the dialog.
 */
package com.velnonex.smartdict.word

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velnonex.smartdict.R
import androidx.core.content.ContextCompat

class MasteredConfirmDialog : DialogFragment() {

    /**
     * Set only through setOnConfirm or newInstance; if it is never set, confirming just closes the
     * dialog.
     */
    private var onConfirm: (() -> Unit)? = null

    private var skipChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.LightDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_mastered_confirm, container, false)

        val tvCheck = view.findViewById<TextView>(R.id.tv_check)
        val skipRow = view.findViewById<View>(R.id.skip_row)
        // Draws the unchecked state before any tap, so the box matches skipChecked from the start.
        updateCheckView(tvCheck)

        skipRow.setOnClickListener {
            skipChecked = !skipChecked
            updateCheckView(tvCheck)
        }

        // MasteredConfirmClickListener: 0 = cancel, other = confirm (onConfirmClick).
        view.findViewById<TextView>(R.id.btn_ok).setOnClickListener(MasteredConfirmClickListener(this, 1))

        view.findViewById<TextView>(R.id.btn_cancel).setOnClickListener(MasteredConfirmClickListener(this, 0))

        return view
    }

    private fun updateCheckView(tvCheck: TextView) {
        tvCheck.setBackgroundResource(if (skipChecked) R.drawable.shape_check_selected else R.drawable.shape_check_normal)
        tvCheck.text = if (skipChecked) "✓" else ""
        tvCheck.setTextColor(if (skipChecked) Color.WHITE else ContextCompat.getColor(requireContext(), R.color.n_surface_primary))
    }

    override fun onStart() {
        super.onStart()
        // Sizing is done here because the dialog window exists by onStart; it stretches the dialog
        // to the full screen width.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    companion object {
        private const val TAG = "MasteredConfirmDialog"

        fun setOnConfirm(dialog: MasteredConfirmDialog, callback: () -> Unit) {
            dialog.onConfirm = callback
        }

        fun newInstance(onConfirm: () -> Unit): MasteredConfirmDialog =
            MasteredConfirmDialog().also { setOnConfirm(it, onConfirm) }

        @JvmStatic
        fun onConfirmClick(dialog: MasteredConfirmDialog) {
            if (dialog.skipChecked) {
                MasteredConfirmStore.setSkip(true)
            }
            dialog.onConfirm?.invoke()
            dialog.dismiss()
        }
    }
}
