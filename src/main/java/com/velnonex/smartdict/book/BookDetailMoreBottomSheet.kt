/*
 * Shows a bottom sheet of book actions built only from the arguments that newInstance packs into a
 * Bundle. onCreateView reads those arguments to fill the title, the word-count line and the
 * optional stop row. Each action row forwards its tap to the Listener and then dismisses the
 * sheet, so every action closes the panel.
 */
package com.velnonex.smartdict.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velnonex.smartdict.R

/**
 * 详情页「更多」底部操作面板：词书名 + 阶段、词数说明及操作按钮。
 */
class BookDetailMoreBottomSheet : BottomSheetDialogFragment() {

    /**
     * Every callback goes to the parent fragment, else to the host activity. If neither
     * implements this, a tap only dismisses the sheet.
     */
    interface Listener {
        fun onViewAllWords()
        fun onStopLearning()
        fun onResetProgress()
    }

    /**
     * With no backing field, this getter runs on every tap, so it follows whatever parent or host
     * is attached at that moment instead of holding a reference.
     */
    private val listener: Listener?
        get() = parentFragment as? Listener ?: activity as? Listener

    /**
     * Applies the app's bottom-sheet theme to the dialog in place of the default one.
     */
    override fun getTheme(): Int = R.style.Theme_SmartDict_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_book_detail_more_bottom_sheet, container, false)
        // requireArguments throws if the fragment was created without newInstance; a missing
        // string becomes empty, so the title still renders.
        val name = requireArguments().getString(ARG_NAME).orEmpty()
        val level = requireArguments().getString(ARG_LEVEL).orEmpty()
        // If a key is absent, total falls back to 0 and showStop to false.
        val total = requireArguments().getInt(ARG_TOTAL)
        val showStop = requireArguments().getBoolean(ARG_SHOW_STOP)
        // For example, name "Alpha" and level "B1" give "Alpha · B1".
        view.findViewById<TextView>(R.id.tv_title).text = "$name · $level"
        view.findViewById<TextView>(R.id.tv_desc).text =
            getString(R.string.learn_book_more_desc_template, total)
        // GONE rather than INVISIBLE, so a hidden stop row takes no space in the list.
        view.findViewById<LinearLayout>(R.id.ll_action_stop).visibility =
            if (showStop) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.ll_action_restart).setOnClickListener {
            listener?.onViewAllWords()
            dismiss()
        }
        view.findViewById<View>(R.id.ll_action_edit).setOnClickListener {
            listener?.onViewAllWords()
            dismiss()
        }
        // Each handler calls the listener before dismiss, so the callback runs while the sheet is
        // still attached.
        view.findViewById<View>(R.id.ll_action_stop).setOnClickListener {
            listener?.onStopLearning()
            dismiss()
        }
        view.findViewById<View>(R.id.ll_action_delete).setOnClickListener {
            listener?.onResetProgress()
            dismiss()
        }
        return view
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_LEVEL = "level"
        private const val ARG_TOTAL = "total"
        private const val ARG_SHOW_STOP = "showStop"

        /**
         * Arguments live in the fragment's Bundle, which the framework restores when it recreates
         * the fragment, so the sheet can rebuild itself.
         */
        fun newInstance(bookName: String, level: String, total: Int, showStop: Boolean) =
            BookDetailMoreBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_NAME, bookName)
                    putString(ARG_LEVEL, level)
                    putInt(ARG_TOTAL, total)
                    putBoolean(ARG_SHOW_STOP, showStop)
                }
            }
    }
}
