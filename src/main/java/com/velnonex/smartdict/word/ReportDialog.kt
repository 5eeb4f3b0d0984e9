/*
 * Feedback dialog for a word: three toggle buttons mark error types and a text field holds a
 * remark. The selection lives in a map from button view id to on/off state; toggleOption flips an
 * entry and updateOptionStyle repaints that button from the map. Both OK and cancel call
 * submitReport, which builds the type list and remark, hands them to the listener with refetch
 * true or false, closes the dialog and then runs onDone. The companion's @JvmStatic functions give
 * static entry points to the same private logic.
 */
package com.velnonex.smartdict.word

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatDialog

class ReportDialog : DialogFragment() {

    interface Listener {
        /**
         * refetch is true from the OK button and false from cancel; both carry the same selection
         * and remark.
         */
        fun onReportSubmitted(types: List<String>, remark: String, refetch: Boolean)
    }

    /**
     * Set only through setListener; newInstance does not set it, so without that call a submission
     * just closes the dialog.
     */
    private var listener: Listener? = null
    private var wordId = 0
    private var onDone: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = AppCompatDialog(requireContext(), 0).apply {
            setContentView(R.layout.dialog_report)
        }

        val btnRoot = dlg.findViewById<TextView>(R.id.btn_err_root)
        val btnEtymology = dlg.findViewById<TextView>(R.id.btn_err_etymology)
        val btnPronounce = dlg.findViewById<TextView>(R.id.btn_err_pronounce)
        val etRemark = dlg.findViewById<EditText>(R.id.et_remark)
        val btnOk = dlg.findViewById<TextView>(R.id.btn_report_ok)
        val btnCancel = dlg.findViewById<TextView>(R.id.btn_report_cancel)

        // Keys are the three button ids and all start off; the same map is shared by every click
        // handler and by submitReport.
        val selected = mutableMapOf(
            R.id.btn_err_root to false,
            R.id.btn_err_etymology to false,
            R.id.btn_err_pronounce to false
        )

        // Each button is styled once before its listener is attached, so its first look matches
        // the map; a missing button is skipped.
        btnRoot?.let {
            updateOptionStyle(selected, it)
            it.setOnClickListener { toggleOption(selected, btnRoot) }
        }
        btnEtymology?.let {
            updateOptionStyle(selected, it)
            it.setOnClickListener { toggleOption(selected, btnEtymology) }
        }
        btnPronounce?.let {
            updateOptionStyle(selected, it)
            it.setOnClickListener { toggleOption(selected, btnPronounce) }
        }

        btnOk?.setOnClickListener {
            submitReport(selected, etRemark, refetch = true)
        }

        btnCancel?.setOnClickListener {
            submitReport(selected, etRemark, refetch = false)
        }

        return dlg
    }

    companion object {
        private const val TAG = "ReportDialog"

        fun setListener(dialog: ReportDialog, callback: Listener) {
            dialog.listener = callback
        }

        /** [onDone] runs after the report is handed to the listener and the dialog closes. */
        fun newInstance(wordId: Int, onDone: () -> Unit): ReportDialog =
            ReportDialog().apply { this.wordId = wordId; this.onDone = onDone }

        /** Entry of ReportSubmitClickListener: refetch is true from OK, false from cancel. */
        @JvmStatic
        fun submitReport(etRemark: EditText?, dialog: ReportDialog, selected: MutableMap<Int, Boolean>, refetch: Boolean) =
            dialog.submitReport(selected, etRemark, refetch)

        /** Entry of MultiClickListener's option toggle: the map already holds the new state. */
        @JvmStatic
        fun updateOptionState(selected: MutableMap<Int, Boolean>, dialog: ReportDialog, view: TextView?) =
            dialog.updateOptionStyle(selected, view)
    }

    private fun toggleOption(selected: MutableMap<Int, Boolean>, view: TextView) {
        val id = view.id
        selected[id] = !(selected[id] ?: false)
        updateOptionStyle(selected, view)
    }

    private fun updateOptionStyle(selected: MutableMap<Int, Boolean>, view: TextView?) {
        if (view == null) return
        // A missing key counts as off.
        val isOn = selected[view.id] == true
        view.setBackgroundResource(
            if (isOn) R.drawable.shape_dialog_icon_selected else R.drawable.shape_dialog_icon
        )
        view.setTextColor(
            ContextCompat.getColor(requireContext(), if (isOn) R.color.white else R.color.book_tip_text)
        )
    }

    private fun submitReport(selected: MutableMap<Int, Boolean>, etRemark: EditText?, refetch: Boolean) {
        // Types come out in a fixed order (root, etymology, pronounce_rule), whatever the tap
        // order: tapping pronounce and then root gives [root, pronounce_rule].
        val types = buildList {
            if (selected[R.id.btn_err_root] == true) add("root")
            if (selected[R.id.btn_err_etymology] == true) add("etymology")
            if (selected[R.id.btn_err_pronounce] == true) add("pronounce_rule")
        }
        val remark = etRemark?.text?.toString().orEmpty().trim()
        // With nothing selected and a blank remark, a toast is shown and the dialog stays open;
        // this also happens when cancel is pressed.
        if (types.isEmpty() && remark.isEmpty()) {
            ToastUtils.show(requireContext(), "请选择或填写反馈")
            return
        }
        listener?.onReportSubmitted(types, remark, refetch)
        dismiss()
        onDone?.invoke()
    }
}
