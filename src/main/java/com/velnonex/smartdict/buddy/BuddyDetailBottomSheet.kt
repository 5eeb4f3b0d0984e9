/*
 * Shows one buddy's details in a full-width dialog. onCreate reads the record id, the user's own
 * study days and a cached signed avatar URL from the arguments. loadDetail fetches a UI model from
 * BuddyRepository, switches the overlay between loading, error and content, then binds every view
 * and click handler. Switch changes come back through launchToggle, which reverts the switch if
 * the repository call fails. removeBuddy calls the repository and, on success, updates the home
 * cache, publishes a fragment result and dismisses. Avatar re-signing runs in a second coroutine
 * after the first avatar bind.
 */
package com.velnonex.smartdict.buddy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.ui.SubPageOverlayBinder
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.home.IHomeService
import com.velnonex.smartdict.network.CosSigner
import java.text.DecimalFormat
import kotlinx.coroutines.launch

/**
 * Must be created with an arguments bundle, because onCreate calls requireArguments, which throws
 * when no arguments are set.
 */
class BuddyDetailBottomSheet : DialogFragment() {

    /**
     * Assigned in onCreateView before loadDetail runs, so loadDetail must not be called before the
     * view is created.
     */
    private lateinit var overlay: SubPageOverlayBinder
    /**
     * Stays 0 if ARG_ID is missing, since getInt falls back to 0.
     */
    private var recordId: Int = 0
    private var myStudyDays: Int = 0
    /**
     * Null when the caller passed no signed URL; it is handed to BuddyRepository.loadDetail as is.
     */
    private var cachedAvatarSignedUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BuddyDetailBottomSheetStyle)
        recordId = requireArguments().getInt(ARG_ID)
        myStudyDays = requireArguments().getInt(ARG_MY_STUDY_DAYS, 0)
        cachedAvatarSignedUrl = requireArguments().getString(ARG_AVATAR_SIGNED_URL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.bottom_sheet_buddy_detail, container, false)

        val detailContent = view.findViewById<View>(R.id.detailContent)
        val skeleton = view.findViewById<View>(R.id.skeleton)
        val errorState = view.findViewById<TextView>(R.id.stateLayout)
        val card = view.findViewById<View>(R.id.card)

        // Setup overlay
        overlay = SubPageOverlayBinder(
            panelError = errorState,
            tvError = errorState,
            progressLoading = skeleton,
            contentViews = listOf(detailContent),
            extraHideOnOverlay = listOf(card),
            onRetry = { loadDetail(view) }
        )

        // Close button
        view.findViewById<TextView>(R.id.closeBtn).setOnClickListener { dismiss() }

        // Runs after the overlay is assigned, so showLoading has its views; the retry lambda
        // passes this same root view, so a retry rebinds the same widgets.
        loadDetail(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Make dialog match parent width
        dialog?.window?.apply {
            // Set in onStart because the dialog window exists by then; the safe calls skip this
            // when no dialog is shown.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Enable touch-outside-to-dismiss
        dialog?.setCanceledOnTouchOutside(true)
    }

    fun loadDetail(view: View) {
        // The skeleton shows before the coroutine starts, so it covers the whole fetch.
        overlay.showLoading()

        lifecycleScope.launch {
            val ui = BuddyRepository.loadDetail(recordId, myStudyDays, cachedAvatarSignedUrl)
            // A null model is the failure case: the error text is shown, and the overlay's retry
            // calls loadDetail again.
            if (ui == null) {
                overlay.showError(getString(R.string.error_load_failed))
                return@launch
            }

            overlay.showContent()

            val avatarView = view.findViewById<View>(R.id.avatarView)
            val tvNameFull = view.findViewById<TextView>(R.id.tvNameFull)
            val rowCopyBuddyId = view.findViewById<View>(R.id.rowCopyBuddyId)
            val tvBuddyId = view.findViewById<TextView>(R.id.tvBuddyId)
            val tvBuddyDays = view.findViewById<TextView>(R.id.tvBuddyDays)
            val tvTogetherCount = view.findViewById<TextView>(R.id.tvTogetherCount)
            val tvTogetherWords = view.findViewById<TextView>(R.id.tvTogetherWords)
            val tvMyDays = view.findViewById<TextView>(R.id.tvMyDays)
            val tvTheirDays = view.findViewById<TextView>(R.id.tvTheirDays)
            val barMine = view.findViewById<View>(R.id.barMine)
            val barTheirs = view.findViewById<View>(R.id.barTheirs)
            val btnShareStatus = view.findViewById<TextView>(R.id.btnShareStatus)
            val rowSubscribe = view.findViewById<View>(R.id.rowSubscribe)
            val switchSubscribe = view.findViewById<MaterialSwitch>(R.id.switchSubscribe)
            val tvTodayStatus = view.findViewById<TextView>(R.id.tvTodayStatus)
            val tvRemoveBuddy = view.findViewById<TextView>(R.id.tvRemoveBuddy)
            val shareCardContainer = view.findViewById<View>(R.id.shareCardContainer)
            // Groups thousands, so 12345 formats as "12,345" in locales that use a comma
            // separator.
            val numberFormat = DecimalFormat("#,###")

            // Underline the remove-buddy text
            tvRemoveBuddy.paintFlags = tvRemoveBuddy.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            // Bind data to views

            // 1. Name
            tvNameFull.text = ui.name

            // 2. Buddy ID
            val idPrefix = ClientContext.APP_ID
            // Built once, so the displayed ID and the copied text always match.
            val buddyIdText = "$idPrefix-${ui.peerUserId}"
            tvBuddyId.text = "ID: $buddyIdText"
            rowCopyBuddyId.setOnClickListener {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Buddy ID", buddyIdText)
                clipboard.setPrimaryClip(clip)
                ToastUtils.showToast(requireContext(), "已复制")
            }

            // 3. Days as buddy
            val formattedDaysVal = "${ui.daysAsBuddy}"
            val buddyDaysStr = "🤝 成为搭子已 $formattedDaysVal 天"
            val spannable = SpannableString(buddyDaysStr)
            // Measured from the same literal prefix, so the bold span covers exactly the digits:
            // for 15 days the span is 2 chars long. The emoji counts as two chars in both strings,
            // so the indices stay aligned.
            val startIdx = "🤝 成为搭子已 ".length
            val endIdx = startIdx + formattedDaysVal.length
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                startIdx, endIdx,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvBuddyDays.text = spannable

            // 4. Together stats
            tvTogetherCount.text = numberFormat.format(ui.togetherCount)
            tvTogetherWords.text = getString(R.string.buddy_together_words, numberFormat.format(ui.togetherWords))

            // 5. Study Activity (Study Activity Bar)
            val myDaysVal = ui.myDays
            val theirDaysVal = ui.theirDays

            tvMyDays.text = "$myDaysVal"
            tvTheirDays.text = "$theirDaysVal"

            // Weights never go below 1, so a zero count still draws a bar: 0 and 9 days give
            // weights 1 and 9, and the user's bar takes a tenth of the row.
            val mWeight = if (myDaysVal < 1) 1f else myDaysVal.toFloat()
            val tWeight = if (theirDaysVal < 1) 1f else theirDaysVal.toFloat()

            val paramsMine = barMine.layoutParams as LinearLayout.LayoutParams
            paramsMine.weight = mWeight

            val paramsTheirs = barTheirs.layoutParams as LinearLayout.LayoutParams
            paramsTheirs.weight = tWeight
            // The layout request propagates to the shared parent, so the new weights of both bars
            // are measured.
            barMine.requestLayout()

            // 6. Today status
            tvTodayStatus.text = ui.todayStatusText
            btnShareStatus.text = ui.shareCardLabel

            // 7. Avatar binding
            BuddyAvatarBinder.bindAvatar(
                avatarView,
                BuddyAvatarBinder.Model(
                    name = ui.name,
                    avatarUrl = ui.avatarUrl,
                    avatarSignedUrl = ui.avatarSignedUrl,
                    vipLevel = ui.vipLevel,
                    vipExpireTime = ui.vipExpireTime,
                    100,
                    0.68f
                )
            )

            // 8. Subscription Switch
            switchSubscribe.setOnCheckedChangeListener(null)
            // The listener was detached just above, so setting the initial state sends no toggle
            // to the repository.
            switchSubscribe.isChecked = ui.isSubscribed
            switchSubscribe.setOnCheckedChangeListener(BuddyDetailSwitchListener(this@BuddyDetailBottomSheet, ui, switchSubscribe))
            rowSubscribe.setOnClickListener {
                // Forwards the row click to the switch, so tapping anywhere on the row fires the
                // same checked-change listener.
                switchSubscribe.performClick()
            }

            // 9. Share status buttons
            val shareStatAction = View.OnClickListener {
                // The title is chosen when the user clicks, from the model bound at load time.
                val title = if (ui.isTodayChecked) ui.shareCardTitle else ui.shareNudgeTitle
                BuddyCardShareHandler.handleShare(requireActivity(), shareCardContainer, title)
            }
            btnShareStatus.setOnClickListener(shareStatAction)
            // The status text acts as a share shortcut only while today is unchecked; otherwise it
            // is made inert.
            if (!ui.isTodayChecked) {
                tvTodayStatus.setOnClickListener(shareStatAction)
            } else {
                tvTodayStatus.setOnClickListener(null)
                tvTodayStatus.isClickable = false
            }

            // 10. Remove buddy, after the confirmation dialog (removeTitle / removeContent)
            tvRemoveBuddy.setOnClickListener(BuddyClickListener2(this@BuddyDetailBottomSheet, 2, ui))

            // Asynchronous signed url fetch for avatar if needed
            val currentAvatarKey = ui.avatarUrl.trim()
            // Re-signing runs only for a non-blank key when CosSigner.isSignValid returns false for the
            // current signed URL.
            if (currentAvatarKey.isNotBlank() && !CosSigner.isSignValid(ui.avatarSignedUrl)) {
                // The avatar is already bound with the old URL, so a failed or slow signing leaves
                // it as it is.
                lifecycleScope.launch {
                    var signed = BuddyRepository.signUrl(currentAvatarKey, ui.avatarSignedUrl)
                    if (signed == null) {
                        // If signing with the existing URL fails, it is tried once more without
                        // it.
                        signed = BuddyRepository.signUrl(currentAvatarKey, null)
                    }
                    if (signed != null) {
                        BuddyAvatarBinder.bindAvatar(
                            avatarView,
                            BuddyAvatarBinder.Model(
                                name = ui.name,
                                avatarUrl = ui.avatarUrl,
                                avatarSignedUrl = signed,
                                vipLevel = ui.vipLevel,
                                vipExpireTime = ui.vipExpireTime,
                                100,
                                0.68f
                            )
                        )
                    }
                }
            }
        }
    }

    /** Confirmed removal (BuddyDetailDialogListener). */
    fun removeBuddy(ui: BuddyUiMapper.BuddyDetailUi) {
        // Uses the view lifecycle scope, so the call is cancelled when the view is destroyed;
        // calling this when no view exists throws.
        viewLifecycleOwner.lifecycleScope.launch {
            val success = BuddyRepository.removeBuddy(ui.id)
            // On failure nothing happens: no toast, and the dialog stays open.
            if (success) {
                // The home service may be absent, and then only the cache update is skipped.
                ServiceManager.getService(IHomeService::class.java)?.removeBuddyFromCache(ui.id)
                // Reports the removed record id to whoever listens for this result key.
                setFragmentResult(BuddyEvents.RESULT_BUDDY_REMOVED, bundleOf(
                    BuddyEvents.ARG_RECORD_ID to ui.id
                ))
                ToastUtils.showToast(requireContext(), "已移除")
                dismiss()
            }
        }
    }

    /** Subscribe switch changed (BuddyDetailSwitchListener). */
    fun launchToggle(ui: BuddyUiMapper.BuddyDetailUi, isChecked: Boolean, switchSub: MaterialSwitch) {
        viewLifecycleOwner.lifecycleScope.launch { toggleSubscription(ui, isChecked, switchSub) }
    }

    private suspend fun toggleSubscription(ui: BuddyUiMapper.BuddyDetailUi, isChecked: Boolean, switchSub: MaterialSwitch) {
        // On success nothing changes, because the switch already shows the requested state.
        val ok = BuddyRepository.toggleSubscribe(ui.id, isChecked)
        if (!ok) {
            // Revert if failed, with the listener detached so the revert sends no toggle
            switchSub.setOnCheckedChangeListener(null)
            // Sets the opposite of the requested state: a failed attempt to subscribe leaves the
            // switch off.
            switchSub.isChecked = !isChecked
            switchSub.setOnCheckedChangeListener(BuddyDetailSwitchListener(this, ui, switchSub))
        }
    }

    companion object {
        /**
         * Keys of the arguments bundle that onCreate reads.
         */
        private const val ARG_ID = "id"
        private const val ARG_MY_STUDY_DAYS = "my_study_days"
        private const val ARG_AVATAR_SIGNED_URL = "avatar_signed_url"
    }
}
