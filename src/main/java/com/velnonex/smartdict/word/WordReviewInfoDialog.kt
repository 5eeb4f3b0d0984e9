/*
 * Shows one word's spelling and review schedule in a frameless, full-width dialog. onCreate copies
 * the spelling and review back from the arguments into fields. onCreateView turns those fields
 * into labels, and onStart sizes the window once it exists. A null review falls back to the easy
 * label, zero days and a dash, so the dialog still opens without schedule data.
 */
package com.velnonex.smartdict.word

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.model.WordReviewInfoDto

/** One word's review schedule; show() and newInstance() both put spell and review in the arguments, which a
 * recreated dialog reads again. */
class WordReviewInfoDialog : DialogFragment() {

    private var review: WordReviewInfoDto? = null
    private var spell: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the default dialog frame and applies the app theme, so only the
        // inflated layout is drawn.
        setStyle(STYLE_NO_FRAME, R.style.Theme_SmartDict)
        arguments?.let {
            spell = it.getString(ARG_SPELL).orEmpty()
            // The nullable cast lets a review stored as null by newInstance read back as null
            // instead of throwing.
            review = it.getSerializable(ARG_REVIEW) as WordReviewInfoDto?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.dialog_word_review_info, container, false)
        // The mutable field is copied to a local so every label reads the same value.
        val r = review
        root.findViewById<TextView>(R.id.tvDialogWord).text = spell
        // Anything other than "hard" or "medium", including a null review, shows the easy label.
        root.findViewById<TextView>(R.id.tvDialogDifficulty).text =
            "当前难度：" + when (r?.difficultyLevel) {
                "hard" -> "困难"
                "medium" -> "中等"
                else -> "简单"
            }
        root.findViewById<TextView>(R.id.tvDialogInterval).text =
            "复习间隔：${r?.intervalDays ?: 0} 天"
        // A missing or blank date is shown as a dash
        root.findViewById<TextView>(R.id.tvDialogNext).text =
            "下次复习：${r?.nextReviewDate?.takeIf { it.isNotBlank() } ?: "—"}"
        root.findViewById<TextView>(R.id.tvDialogMastered).text =
            "已掌握：${r?.masteredDays ?: 0} 天"
        root.findViewById<TextView>(R.id.btnDialogClose).setOnClickListener { dismiss() }
        return root
    }

    override fun onStart() {
        super.onStart()
        // Setting the window layout in onStart, once the dialog window exists, stretches it to the
        // screen width while its height follows the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // A tap outside the dialog cancels it.
        dialog?.setCanceledOnTouchOutside(true)
    }

    companion object {
        private const val TAG = "WordReviewInfoDialog"
        private const val ARG_SPELL = "spell"
        private const val ARG_REVIEW = "review"

        fun show(activity: AppCompatActivity, spell: String, review: WordReviewInfoDto?) {
            val dialog = newInstance(spell, review)
            dialog.show(activity.supportFragmentManager, TAG)
        }

        fun newInstance(spell: String, review: WordReviewInfoDto?): WordReviewInfoDialog =
            WordReviewInfoDialog().also {
                it.arguments = Bundle().apply { putString(ARG_SPELL, spell); putSerializable(ARG_REVIEW, review) }
            }
    }
}
