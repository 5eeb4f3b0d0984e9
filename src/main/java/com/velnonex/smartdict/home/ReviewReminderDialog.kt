/*
 * Shows a reminder dialog with the number of words due for review, highlighted inside the message,
 * plus review, learn-new and close buttons and a snooze toggle. newInstance puts the count and
 * icon choice into the arguments and attaches the two callbacks, and onCreate reads the arguments
 * back. Every way out of the dialog, buttons or plain dismissal, passes through saveSnoozeUntil,
 * which asks ReviewReminderPrefs to snooze only while the toggle is on. The callbacks live only in
 * fields, so a dialog recreated by the system has them null and its action buttons then just
 * snooze and dismiss.
 */
package com.velnonex.smartdict.home

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.velnonex.smartdict.R

class ReviewReminderDialog : DialogFragment() {

    private var dueCount: Int = 0
    private var styleCat: Boolean = false
    private var onReview: (() -> Unit)? = null
    private var onLearnNew: (() -> Unit)? = null

    /**
     * Toggle state, saved under STATE_SNOOZE so it survives recreation such as rotation.
     */
    private var snoozeChecked: Boolean = false

    fun setOnReview(onReview: () -> Unit) {
        this.onReview = onReview
    }

    fun setOnLearnNew(onLearnNew: () -> Unit) {
        this.onLearnNew = onLearnNew
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ReviewReminderDialog)
        arguments?.let {
            dueCount = it.getInt(ARG_COUNT, 0)
            styleCat = it.getBoolean(ARG_STYLE_CAT, false)
        }
        // Only a restored instance gets a bundle; a new dialog starts unchecked.
        savedInstanceState?.let { snoozeChecked = it.getBoolean(STATE_SNOOZE, false) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SNOOZE, snoozeChecked)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_review_reminder, container, false)
        val imgIcon = view.findViewById<ImageView>(R.id.imgIcon)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val checkSnooze = view.findViewById<TextView>(R.id.checkSnooze)
        val rowSnooze = view.findViewById<View>(R.id.rowSnooze)

        imgIcon.setImageResource(if (styleCat) R.drawable.reward_result_cat else R.drawable.empty)

        val fullMsg = getString(R.string.review_reminder_message_dialog, dueCount)
        val countStr = dueCount.toString()
        // The first match of the count's digits is styled; with count 5 and text "You have 5 words
        // due", the span covers index 9 to 10.
        val countIndex = fullMsg.indexOf(countStr)
        // If the digits do not appear, for example when a translation spells the number out, the
        // message is shown unstyled.
        val spannable: CharSequence = if (countIndex >= 0) {
            val sb = SpannableStringBuilder(fullMsg)
            val endIndex = countIndex + countStr.length
            val countColor = ContextCompat.getColor(requireContext(), R.color.lightcoral)
            sb.setSpan(ForegroundColorSpan(countColor), countIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), countIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(RelativeSizeSpan(1.2f), countIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb
        } else {
            fullMsg
        }
        tvMessage.text = spannable

        // Draws the toggle from the restored state before any click.
        checkSnooze.setBackgroundResource(if (snoozeChecked) R.drawable.bg_dialog_btn_confirm else R.drawable.bg_dialog_btn_cancel)
        checkSnooze.text = if (snoozeChecked) "✓" else ""

        // Each tap flips the state and redraws the toggle the same way as the initial draw.
        rowSnooze.setOnClickListener {
            snoozeChecked = !snoozeChecked
            checkSnooze.setBackgroundResource(if (snoozeChecked) R.drawable.bg_dialog_btn_confirm else R.drawable.bg_dialog_btn_cancel)
            checkSnooze.text = if (snoozeChecked) "✓" else ""
        }

        view.findViewById<View>(R.id.btnReviewDue).setOnClickListener {
            handleReviewClick()
        }
        view.findViewById<View>(R.id.btnLearnNew).setOnClickListener {
            handleLearnNewClick()
        }
        view.findViewById<View>(R.id.btnClose).setOnClickListener {
            // dismiss later triggers onDismiss, which saves again; the second write only restarts
            // the snooze period from the newer current time.
            saveSnoozeUntil()
            dismiss()
        }
        return view
    }

    fun handleReviewClick() {
        // The snooze is stored before the callback runs, so the caller already sees it.
        saveSnoozeUntil()
        onReview?.invoke()
        dismiss()
    }

    fun handleLearnNewClick() {
        saveSnoozeUntil()
        onLearnNew?.invoke()
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Catches back presses and outside taps, which skip the button handlers.
        saveSnoozeUntil()
        super.onDismiss(dialog)
    }

    fun saveSnoozeUntil() {
        // An unchecked toggle writes nothing, so any earlier snooze is kept.
        if (snoozeChecked) {
            ReviewReminderPrefs.snooze()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // An outside tap cancels the dialog, which still ends in onDismiss, so the snooze choice
        // is kept.
        dialog?.setCanceledOnTouchOutside(true)
    }

    companion object {
        private const val ARG_COUNT = "count"
        private const val ARG_STYLE_CAT = "style_cat"
        private const val STATE_SNOOZE = "snooze_checked"
        private const val TAG = "ReviewReminderDialog"

        fun newInstance(count: Int, styleCat: Boolean, onReview: () -> Unit, onLearnNew: () -> Unit) =
            ReviewReminderDialog().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COUNT, count)
                    putBoolean(ARG_STYLE_CAT, styleCat)
                }
                setOnReview(onReview)
                setOnLearnNew(onLearnNew)
            }
    }
}
