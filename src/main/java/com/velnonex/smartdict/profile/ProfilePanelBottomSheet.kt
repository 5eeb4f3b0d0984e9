/*
 * Shows one of several profile panels in a bottom sheet, chosen by the mode string stored in its
 * arguments: study settings, a list of daily study reports, a feedback form (general or new-book),
 * or an about page that opens a dialog and closes the sheet. onCreateView sets the title and
 * inflates the mode's layout into the content frame; each panel then loads or sends its data
 * through ProfileExtrasRepository inside lifecycleScope. Settings edits change the shared
 * `settings` field at once, are sent by patchSettings, and are replaced by the server copy or
 * rolled back and rebound when the save returns null. Feedback images are copied to the cache dir,
 * uploaded, and collected in feedbackImages until submit. The notification-permission flow parks
 * the subscribe action in pendingSubscribeAction and resumes it from the permission result or from
 * onResume.
 */
package com.velnonex.smartdict.profile

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.ui.SubPageListBinder
import com.velnonex.smartdict.baselib.ui.SubPageOverlayBinder
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.CosUploader
import com.velnonex.smartdict.network.model.StudyReportDayDto
import com.velnonex.smartdict.network.model.StudySettingsDto
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/**
 * 通用个人中心面板 BottomSheet
 *
 * mode: settings / report / feedback / about / new_book_feedback
 */
class ProfilePanelBottomSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * show writes the mode under this key; getMode reads it back, returning an empty string
         * when it is missing, and onCreateView dismisses on that value.
         */
        private const val ARG_MODE = "mode"

        const val MODE_SETTINGS = "settings"
        const val MODE_REPORT = "report"
        const val MODE_FEEDBACK = "feedback"
        const val MODE_ABOUT = "about"
        const val MODE_NEW_BOOK_FEEDBACK = "new_book_feedback"

        /** Feedback submit: text of at least 2 characters, no upload running, then the category, text and images. */
        @JvmStatic
        fun saveInput(et: EditText, sheet: ProfilePanelBottomSheet, btn: MaterialButton, category: Ref.ObjectRef<String>, newBook: Boolean) {
            // A null Editable becomes an empty string and fails the length check; trimming means "
            // a " counts as one character and is rejected.
            val text = et.text?.toString()?.trim() ?: ""
            if (text.length < 2) {
                ToastUtils.showToast(sheet.requireContext(), "请填写反馈内容")
                return
            }
            // An image joins feedbackImages only after its upload ends, so submitting mid-upload
            // would leave that image out of the URL list taken below.
            if (sheet.feedbackUploading) {
                ToastUtils.showToast(sheet.requireContext(), sheet.getString(R.string.profile_feedback_image_uploader_busy))
                return
            }
            // Runs in the sheet's lifecycleScope, so the request and the toasts after it stop if
            // the sheet is destroyed first.
            sheet.lifecycleScope.launch {
                // 禁用按钮防重复提交
                btn.isEnabled = false
                // Snapshot of finished uploads at submit time; with no images an empty list is
                // sent.
                val imageUrls = sheet.feedbackImages.map { it.url }
                // category.element is read now, so the chip picked last decides the category.
                val ok = ProfileExtrasRepository.submitFeedback(category.element, text, imageUrls)
                // Re-enabled on both outcomes so a failed submit can be retried without reopening
                // the sheet.
                btn.isEnabled = true
                if (ok) {
                    // Tracked only after a successful submit; feedback_source tells the new-book
                    // entry from the profile entry.
                    AnalyticsTracker.trackEvent(
                        "feedback_submit",
                        mapOf(
                            "category" to category.element,
                            "feedback_source" to if (newBook) {
                                "books_tab"
                            } else {
                                "profile_page"
                            },
                        ),
                    )
                    ToastUtils.showToast(sheet.requireContext(), "提交成功")
                    // Only success closes the sheet; on failure the text and images stay for
                    // another try.
                    sheet.dismiss()
                } else ToastUtils.showToast(sheet.requireContext(), "提交失败")
            }
        }

        /**
         * Allows at most three images. The busy check also matters for the limit, because an image
         * still uploading is not yet counted in feedbackImages.
         */
        @JvmStatic
        fun openImagePicker(sheet: ProfilePanelBottomSheet) {
            if (sheet.feedbackImages.size >= 3) {
                ToastUtils.showToast(sheet.requireContext(), sheet.getString(R.string.profile_feedback_max_images))
                return
            }
            if (sheet.feedbackUploading) {
                ToastUtils.showToast(sheet.requireContext(), sheet.getString(R.string.profile_feedback_image_uploader_busy))
                return
            }
            // Opens the system content picker filtered to images; its result comes back through
            // pickImageLauncher's callback into onImageSelected.
            sheet.pickImageLauncher.launch("image/*")
        }

        @JvmStatic
        fun onImageSelected(sheet: ProfilePanelBottomSheet, uri: Uri?) {
            // GetContent yields null when the user backs out, and then nothing is uploaded.
            uri ?: return
            sheet.uploadFeedbackImage(uri)
        }

        /**
         * The pending action is taken and cleared before anything runs, so a single grant runs it
         * at most once.
         */
        @JvmStatic
        fun onNotificationPermissionResult(sheet: ProfilePanelBottomSheet, granted: Boolean) {
            val pending = sheet.pendingSubscribeAction
            sheet.pendingSubscribeAction = null
            if (granted) {
                pending?.invoke()
            } else {
                ToastUtils.showToast(sheet.requireContext(), sheet.getString(R.string.profile_notification_permission_denied))
                // 用户永久拒绝时，引导去系统设置
                if (!ActivityCompat.shouldShowRequestPermissionRationale(sheet.requireActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                    // The action is handed on to the settings dialog, which stores it again, so
                    // onResume can finish subscribing after the user enables notifications in
                    // system settings.
                    sheet.showNotificationPermissionDialog(pending)
                }
            }
        }

        /**
         * Thin static entry point to the private updateSettings, with the same optimistic save and
         * rollback.
         */
        @JvmStatic
        fun updateSettings(sheet: ProfilePanelBottomSheet, transform: (StudySettingsDto) -> StudySettingsDto) {
            sheet.updateSettings(transform)
        }

        /**
         * A null position is ignored. Row positions are captured at bind time;
         * notifyDataSetChanged rebinds every row, so after removing index 0 of [A, B, C] the
         * remove button of B then reports 0.
         */
        @JvmStatic
        fun removeFeedbackImage(sheet: ProfilePanelBottomSheet, position: Int?) {
            sheet.feedbackImages.removeAt(position ?: return)
            sheet.feedbackImageAdapter?.notifyDataSetChanged()
        }

        /** ProfileRunnable type 0: the debounced save of adjustMistake. */
        @JvmStatic
        fun saveMistake(sheet: ProfilePanelBottomSheet) {
            // saveMistakeSettings sends the current settings and keeps the local copy if the
            // server returns null.
            sheet.lifecycleScope.launch { sheet.saveMistakeSettings() }
        }

        /** StudySettingsCallback: takes the received settings, then binds them into the views. */
        @JvmStatic
        fun applySettings(
            sheet: ProfilePanelBottomSheet, chipGoals: ChipGroup, btnCustom: MaterialButton,
            btnMorning: MaterialButton, btnEvening: MaterialButton, btnSubscribe: MaterialButton,
            tvReminderStatus: TextView, switchAuto: MaterialSwitch, switchEn: MaterialSwitch, tvMistake: TextView,
            settings: StudySettingsDto,
        ) {
            // Stored before binding because bindSettings reads the field and does nothing while it
            // is null.
            sheet.settings = settings
            sheet.bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
        }

        /**
         * The mode travels in the arguments bundle so it survives fragment recreation, and the tag
         * "panel_<mode>" differs per mode.
         */
        fun show(activity: FragmentActivity, mode: String) {
            ProfilePanelBottomSheet().apply {
                arguments = Bundle().apply { putString(ARG_MODE, mode) }
                clearOnDismissed()
            }.show(activity.supportFragmentManager, "panel_$mode")
        }

        /**
         * Goals offered as chips; a stored goal outside this list, such as 25, is shown as custom.
         */
        private val GOAL_PRESETS = listOf(10, 20, 30, 50)

        /**
         * Pairs of server category key and chip label. "new_book" is not among them; it is only
         * set for the new-book panel, where the chips are hidden.
         */
        private val FEEDBACK_CATS = listOf("feature" to "功能建议", "bug" to "Bug反馈", "content" to "内容报错", "other" to "其他")
    }

    /**
     * Holds the mode's inflated layout; rebindSettingsViews finds the settings views through it by
     * id.
     */
    private lateinit var content: FrameLayout
    /**
     * Working copy of the study settings shared by every settings handler. It is changed at once
     * on each edit, replaced by the server's answer, and restored on a failed save; until cache or
     * network fills it, handlers return early.
     */
    private var settings: StudySettingsDto? = null
    private var onDismissed: (() -> Unit)? = null
    /**
     * Set only by the report panel; reloadStudyReport does nothing while it is null.
     */
    private var reportListBinder: SubPageListBinder? = null
    /**
     * Main-looper handler used to delay the mistake-threshold save until taps stop.
     */
    private val mistakeHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a delayed save is waiting; the runnable clears it when it fires,
     * which lets onDismiss know whether a save is still owed.
     */
    private var mistakeRunnable: Runnable? = null

    private fun getMode(): String = arguments?.getString(ARG_MODE) ?: ""

    override fun getTheme(): Int = R.style.Theme_SmartDict_BottomSheet

    /**
     * Builds the shared frame (title, back arrow, content area), then fills the content area by
     * mode.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.bottom_sheet_panel, container, false)

        // 标题
        val title = when (getMode()) {
            MODE_SETTINGS -> "学习设置"
            MODE_REPORT -> "学习报告"
            MODE_FEEDBACK -> "用户反馈"
            MODE_ABOUT -> "关于平台"
            MODE_NEW_BOOK_FEEDBACK -> "新增词书反馈"
            else -> ""
        }
        v.findViewById<TextView>(R.id.tvTitle).text = title

        // 返回箭头
        v.findViewById<View>(R.id.btnBack).setOnClickListener { dismiss() }

        // The content area is fixed at 85% of the screen height, for example 2040 px on a 2400 px
        // screen, whatever the panel's content.
        content = v.findViewById<FrameLayout>(R.id.flContent).also {
            val h = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            it.layoutParams.height = h
        }

        // An unknown or missing mode dismisses at once; the view is still returned so creation
        // completes.
        when (getMode()) {
            MODE_SETTINGS -> showSettingsContent()
            MODE_REPORT -> showReportContent()
            MODE_FEEDBACK -> {
                // Entry event for the profile feedback panel; the category matches the chip that
                // starts checked.
                AnalyticsTracker.trackEvent(
                    "feedback_entry_click",
                    mapOf(
                        "feedback_source" to "profile_page",
                        "category" to "feature",
                    ),
                )
                showFeedback(false)
            }
            MODE_ABOUT -> showAboutContent()
            MODE_NEW_BOOK_FEEDBACK -> {
                // Entry event for the new-book panel, whose category is fixed and not chosen by
                // chips.
                AnalyticsTracker.trackEvent(
                    "feedback_entry_click",
                    mapOf(
                        "feedback_source" to "books_tab",
                        "category" to "new_book",
                    ),
                )
                showFeedback(true)
            }
            else -> dismiss()
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // Returns quietly when the dialog is not a BottomSheetDialog.
        val sheet = dialog as? BottomSheetDialog ?: return
        sheet.behavior.apply {
            // Opens fully expanded, and skipCollapsed makes a drag down hide the sheet instead of
            // stopping at the collapsed height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    /**
     * Covers the return from system notification settings: if a subscribe action is parked and
     * notifications are now on, it runs once.
     */
    override fun onResume() {
        super.onResume()
        // 从系统设置返回后，重新检查通知权限
        if (getMode() == MODE_SETTINGS && pendingSubscribeAction != null &&
            StudyReminderHelper.areNotificationsEnabled(requireContext())) {
            // Cleared before invoking so a later resume cannot subscribe a second time.
            val pending = pendingSubscribeAction
            pendingSubscribeAction = null
            pending?.invoke()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Sends a threshold save still waiting on its delay right away instead of after the sheet
        // is gone.
        mistakeRunnable?.let { mistakeHandler.removeCallbacks(it) }
        // Read before the field is cleared; true means a threshold change has not been sent yet.
        val pendingMistake = mistakeRunnable != null
        mistakeRunnable = null
        val s = settings
        if (pendingMistake && s != null) {
            // Uses the activity's scope because the sheet's own scope ends with it; when the
            // activity is gone nothing is sent.
            activity?.lifecycleScope?.launch { ProfileExtrasRepository.saveStudySettings(s) }
        }
        // Called after the pending save is launched, on every dismissal.
        onDismissed?.invoke()
    }

    /**
     * After this onDismiss invokes no callback.
     */
    fun clearOnDismissed() { onDismissed = null }

    // ========== 学习设置 ==========

    private fun showSettingsContent() {
        // attachToRoot is true, so the settings layout is added to content and v is that frame;
        // lookups below search the attached layout.
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.include_panel_settings, content, true)

        // 每日目标
        val chipGoals = v.findViewById<ChipGroup>(R.id.chipDailyGoals)
        val btnCustom = v.findViewById<MaterialButton>(R.id.btnCustomGoal)
        // 学习提醒
        val btnMorning = v.findViewById<MaterialButton>(R.id.btnReminderMorning)
        val btnEvening = v.findViewById<MaterialButton>(R.id.btnReminderEvening)
        // 开启/关闭学习提醒
        val btnSubscribe = v.findViewById<MaterialButton>(R.id.btnReminderSubscribe)
        val tvReminderStatus = v.findViewById<TextView>(R.id.tvReminderStatus)
        // 答对自动下一个
        val switchAuto = v.findViewById<MaterialSwitch>(R.id.switchAutoNext)
        // 显示英文释义
        val switchEn = v.findViewById<MaterialSwitch>(R.id.switchEnDef)
        // 错词掌握 ±
        val tvMistake = v.findViewById<TextView>(R.id.tvMistakeCount)
        val btnMistakeMinus = v.findViewById<MaterialButton>(R.id.btnMistakeMinus)
        val btnMistakePlus = v.findViewById<MaterialButton>(R.id.btnMistakePlus)
        val retryView = v.findViewById<View>(R.id.settingsRetryView)

        // Falls back to user id 0 when no user service is registered; the cache and network calls
        // use that id.
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        val cached = ProfileExtrasRepository.getCachedStudySettings(userId)

        // Declared lateinit so the onRetry lambda can refer to the binder it is passed to.
        lateinit var settingsOverlay: SubPageOverlayBinder
        settingsOverlay = SubPageOverlayBinder(
            panelError = retryView,
            tvError = v.findViewById(R.id.settingsErrorText),
            progressLoading = v.findViewById<TextView>(R.id.settingsLoading),
            contentViews = listOf(v.findViewById(R.id.panelSettingsRoot)),
            onRetry = {
                settingsOverlay.showLoading()
                fetchStudySettings(userId, settingsOverlay, chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
            },
        )

        // 先尝试从缓存快速显示
        if (cached != null) {
            // A cached copy is shown at once, and the fetch below then refreshes it silently.
            settings = cached
            bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
            settingsOverlay.showContent()
        } else {
            settingsOverlay.showLoading()
        }

        // 然后静默刷新
        if (cached == null) {
            settingsOverlay.showLoading()
        }
        // Runs with or without cache; with a cache a network failure leaves the cached values on
        // screen.
        fetchStudySettings(userId, settingsOverlay, chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)

        // Subscribe and unsubscribe share one button; toggleReminders decides from the current
        // settings.
        btnSubscribe.setOnClickListener {
            toggleReminders(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
        }
        btnCustom.setOnClickListener {
            showCustomGoalDialog(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
        }
        btnMorning.setOnClickListener { pickMorningReminder(btnMorning) }
        btnEvening.setOnClickListener { pickEveningReminder(btnEvening) }

        // Each toggle goes through updateSettings, which saves right away and rebinds with the old
        // values on failure.
        switchAuto.setOnCheckedChangeListener { _, checked ->
            updateSettings { it.copy(autoAdvanceOnSpell = checked) }
        }
        switchEn.setOnCheckedChangeListener { _, checked ->
            updateSettings { it.copy(showEnDefs = checked) }
        }

        // Each tap moves the threshold by one and restarts the delayed save, so a burst of taps
        // leads to one request.
        btnMistakeMinus.setOnClickListener {
            adjustMistake(tvMistake, -1)
        }
        btnMistakePlus.setOnClickListener {
            adjustMistake(tvMistake, +1)
        }
    }

    /**
     * Reloads settings from the network. With no cache and no answer it shows the error panel with
     * retry; otherwise it binds the fresh or kept settings and reschedules reminders from them.
     */
    internal fun fetchStudySettings(
        userId: Int, overlay: SubPageOverlayBinder,
        chipGoals: ChipGroup, btnCustom: MaterialButton,
        btnMorning: MaterialButton, btnEvening: MaterialButton,
        btnSubscribe: MaterialButton, tvReminderStatus: TextView,
        switchAuto: MaterialSwitch, switchEn: MaterialSwitch, tvMistake: TextView,
    ) {
        lifecycleScope.launch {
            // 首屏无缓存时等待网络，有缓存时静默刷新
            val hadCache = ProfileExtrasRepository.getCachedStudySettings(userId) != null
            val fresh = ProfileExtrasRepository.loadStudySettings(userId)
            if (fresh == null && !hadCache) {
                overlay.showError(getString(R.string.profile_settings_load_failed))
                return@launch
            }
            // A null answer with a cache keeps the current settings rather than clearing them.
            if (fresh != null) settings = fresh
            overlay.showContent()
            bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
            settings?.let { StudyReminderScheduler.applySettings(requireContext(), it) }
        }
    }

    /**
     * Rebuilds the whole settings UI from the field. Chips are recreated each time, so
     * removeAllViews first prevents duplicates.
     */
    internal fun bindSettings(
        chipGoals: ChipGroup, btnCustom: MaterialButton,
        btnMorning: MaterialButton, btnEvening: MaterialButton,
        btnSubscribe: MaterialButton, tvReminderStatus: TextView,
        switchAuto: MaterialSwitch, switchEn: MaterialSwitch, tvMistake: TextView,
    ) {
        val s = settings ?: return
        chipGoals.removeAllViews()

        // 固定预设目标值
        val presets = GOAL_PRESETS
        // Custom means a goal outside the presets or the weekday mode; a goal of 20 in weekday
        // mode still checks the custom chip, not the 20 chip.
        val isCustomGoal = !presets.contains(s.dailyGoal) || s.dailyGoalMode == "weekday"

        presets.forEach { goal ->
            chipGoals.addView(Chip(requireContext()).apply {
                PanelUiHelper.styleChip(this)
                text = PanelUiHelper.formatGoalLabel(goal)
                isCheckable = true
                // isChecked is set before the listener is attached, so building the chips triggers
                // no save.
                isChecked = !isCustomGoal && s.dailyGoal == goal
                // Choosing a preset saves it as a uniform goal; unchecking does nothing.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) setUniformGoal(goal)
                }
            })
        }

        // 自定义按钮
        val chipCustom = Chip(requireContext()).apply {
            PanelUiHelper.styleChip(this)
            text = getString(R.string.daily_goal_custom)
            isCheckable = true
            isChecked = isCustomGoal
            // The custom chip opens the custom goal dialog by clicking the button whose listener
            // showSettingsContent set.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) btnCustom.performClick()
            }
        }
        chipGoals.addView(chipCustom)

        // 开关
        switchAuto.isChecked = s.autoAdvanceOnSpell
        switchEn.isChecked = s.showEnDefs

        // 错词阈值
        tvMistake.text = "${s.mistakeAutoThreshold}"

        // 提醒
        val rawMorning = s.reminderMorning
        // A blank stored time shows the default label only; the stored value stays blank until the
        // user picks a time.
        btnMorning.text = rawMorning.ifBlank { "08:00" }

        val rawEvening = s.reminderEvening
        btnEvening.text = rawEvening.ifBlank { "21:30" }

        // The time buttons are enabled only while subscribed.
        btnMorning.isEnabled = s.reminderSubscribed
        btnEvening.isEnabled = s.reminderSubscribed

        btnSubscribe.text = if (s.reminderSubscribed) {
            getString(R.string.profile_reminder_unsubscribe)
        } else {
            getString(R.string.profile_reminder_subscribe)
        }

        // The no-permission status appears only when subscribed on API 33+ without notification
        // permission; in every other case the text follows reminderSubscribed.
        val statusText = if (s.reminderSubscribed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val ctx = requireContext()
                val hasPermission = StudyReminderHelper.canPostNotifications(ctx)
                if (!hasPermission) {
                    getString(R.string.profile_reminder_status_no_permission)
                } else if (s.reminderSubscribed) {
                    getString(R.string.profile_reminder_status_on)
                } else {
                    getString(R.string.profile_reminder_status_off)
                }
            } else if (s.reminderSubscribed) {
                getString(R.string.profile_reminder_status_on)
            } else {
                getString(R.string.profile_reminder_status_off)
            }
        } else {
            if (s.reminderSubscribed) {
                getString(R.string.profile_reminder_status_on)
            } else {
                getString(R.string.profile_reminder_status_off)
            }
        }
        tvReminderStatus.text = statusText
    }

    /**
     * Picks the morning time; when not subscribed it only shows the off-status toast.
     */
    fun pickMorningReminder(btn: MaterialButton) {
        val s = settings ?: return
        if (!s.reminderSubscribed) { ToastUtils.showToast(requireContext(), getString(R.string.profile_reminder_status_off)); return }
        // The picker starts at the stored time, and the result is zero-padded, so 7 and 5 become
        // "07:05".
        StudyReminderHelper.showTimePicker(requireActivity(), s.reminderMorning) { hour, minute ->
            val time = "%02d:%02d".format(hour, minute)
            updateSettings { it.copy(reminderMorning = time) }
            // The label changes at once; if the save fails, patchSettings rebinds the previous
            // time.
            btn.text = time
        }
    }

    /**
     * Same flow as the morning picker, for the evening time.
     */
    fun pickEveningReminder(btn: MaterialButton) {
        val s = settings ?: return
        if (!s.reminderSubscribed) { ToastUtils.showToast(requireContext(), getString(R.string.profile_reminder_status_off)); return }
        StudyReminderHelper.showTimePicker(requireActivity(), s.reminderEvening) { hour, minute ->
            val time = "%02d:%02d".format(hour, minute)
            updateSettings { it.copy(reminderEvening = time) }
            btn.text = time
        }
    }

    /**
     * Turning reminders off saves at once with no permission step. Turning them on is wrapped in
     * doSubscribe, which runs now or after the permission or settings flow returns.
     */
    fun toggleReminders(
        chipGoals: ChipGroup, btnCustom: MaterialButton,
        btnMorning: MaterialButton, btnEvening: MaterialButton,
        btnSubscribe: MaterialButton, tvReminderStatus: TextView,
        switchAuto: MaterialSwitch, switchEn: MaterialSwitch, tvMistake: TextView,
    ) {
        val s = settings ?: return
        val nowSubscribed = s.reminderSubscribed

        if (nowSubscribed) {
            settings = settings?.copy(reminderSubscribed = false)
            // The earlier settings s are passed as the rollback value, so a failed save restores
            // the subscribed state.
            patchSettings(settings!!, s, false)
            ToastUtils.showToast(requireContext(), getString(R.string.profile_reminder_unsubscribed))
            bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
            return
        }

        // Built from s as captured at click time, so a deferred run marks the same settings
        // subscribed.
        val doSubscribe: () -> Unit = {
            val next = s.copy(reminderSubscribed = true)
            settings = next
            patchSettings(next, s, showGoalSavedToast = false)
            bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
        }

        // Android 13+ 需要通知权限：先检查，没有就请求
        if (StudyReminderHelper.areNotificationsEnabled(requireContext())) {
            // Notifications already allowed: subscribe right away.
            doSubscribe()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !StudyReminderHelper.canPostNotifications(requireContext())) {
            // 权限未授予：显示说明弹窗后请求权限
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_notification_settings_title)
                .setMessage(R.string.dialog_notification_permission_message)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_action_allow) { _, _ ->
                    requestNotificationPermission(doSubscribe)
                }
                .show()
        } else {
            // Notifications are off but the runtime permission is not what is missing, so only the
            // system settings page can turn them on.
            showNotificationPermissionDialog(doSubscribe)
        }
    }

    /**
     * Clamps the threshold to 1..20. At 20, +1 gives 21, is clamped back to 20, equals the current
     * value and returns without scheduling a save.
     */
    internal fun adjustMistake(tv: TextView, delta: Int) {
        val s = settings ?: return
        val newVal = (s.mistakeAutoThreshold + delta).coerceIn(1, 20)
        if (newVal == s.mistakeAutoThreshold) return
        settings = s.copy(mistakeAutoThreshold = newVal)
        tv.text = "$newVal"
        // Cancelling the earlier runnable means only the value 800 ms after the last tap is sent.
        mistakeRunnable?.let { mistakeHandler.removeCallbacks(it) }
        // The runnable clears mistakeRunnable before saving, so onDismiss does not send it a
        // second time.
        mistakeRunnable = Runnable { mistakeRunnable = null; lifecycleScope.launch { saveMistakeSettings() } }
        mistakeHandler.postDelayed(mistakeRunnable!!, 800)
    }

    /**
     * Saves a preset goal and switches the mode to uniform, leaving any weekday setup.
     */
    fun setUniformGoal(goal: Int) {
        val cur = settings ?: return
        val next = cur.copy(dailyGoal = goal, dailyGoalMode = "uniform")
        settings = next
        patchSettings(next, cur, showGoalSavedToast = true)
    }

    /**
     * Opens the custom goal sheet with a serialized copy of the current settings; its save result
     * is applied, sent and rebound here.
     */
    fun showCustomGoalDialog(
        chipGoals: ChipGroup, btnCustom: MaterialButton,
        btnMorning: MaterialButton, btnEvening: MaterialButton,
        btnSubscribe: MaterialButton, tvReminderStatus: TextView,
        switchAuto: MaterialSwitch, switchEn: MaterialSwitch, tvMistake: TextView,
    ) {
        val s = settings ?: return
        val sheet = CustomGoalBottomSheet().apply {
            arguments = Bundle().apply { putSerializable("settings", s) }
            setOnSaveListener { next ->
                val cur = this@ProfilePanelBottomSheet.settings
                // With no settings at save time there is no rollback value, so only a rebind
                // happens.
                if (cur != null) {
                    this@ProfilePanelBottomSheet.settings = next
                    patchSettings(next, cur, showGoalSavedToast = true)
                }
                bindSettings(chipGoals, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake)
            }
        }
        sheet.show(requireActivity().supportFragmentManager, "custom_goal")
    }

    /**
     * Applies a change to the current settings and sends it; with no settings loaded the change is
     * dropped.
     */
    private fun updateSettings(transform: (StudySettingsDto) -> StudySettingsDto) {
        val current = settings ?: return
        val next = transform(current)
        settings = next
        patchSettings(next, current, showGoalSavedToast = false)
    }

    /**
     * Sends next; the server copy then replaces the field and reschedules reminders. A null answer
     * restores cur, the value before this edit, and redraws the views.
     */
    private fun patchSettings(next: StudySettingsDto, cur: StudySettingsDto, showGoalSavedToast: Boolean) {
        lifecycleScope.launch {
            val saved = ProfileExtrasRepository.saveStudySettings(next)
            if (saved != null) {
                settings = saved
                StudyReminderScheduler.applySettings(requireContext(), saved)
                if (showGoalSavedToast) {
                    // The toast shows the goal as the server saved it, not as it was sent.
                    ToastUtils.showToast(requireContext(), getString(R.string.profile_settings_daily_goal_saved, saved.dailyGoal))
                }
            } else {
                settings = cur
                rebindSettingsViews()
            }
        }
    }

    /**
     * Finds the settings views again by id because patchSettings, unlike the click handlers, holds
     * no view references.
     */
    private fun rebindSettingsViews() {
        bindSettings(
            content.findViewById(R.id.chipDailyGoals), content.findViewById(R.id.btnCustomGoal),
            content.findViewById(R.id.btnReminderMorning), content.findViewById(R.id.btnReminderEvening),
            content.findViewById(R.id.btnReminderSubscribe), content.findViewById(R.id.tvReminderStatus),
            content.findViewById(R.id.switchAutoNext), content.findViewById(R.id.switchEnDef), content.findViewById(R.id.tvMistakeCount),
        )
    }

    /**
     * A null answer keeps the local threshold; unlike patchSettings nothing is rolled back or
     * rebound.
     */
    private suspend fun saveMistakeSettings() {
        val saved = ProfileExtrasRepository.saveStudySettings(settings!!)
        settings = saved ?: settings
    }

    /**
     * Subscribe step waiting on a permission grant or a return from system settings; set before
     * leaving and cleared by whichever path runs it.
     */
    private var pendingSubscribeAction: (() -> Unit)? = null

    /**
     * True from the start of the local copy until the upload ends or fails; it blocks new picks
     * and submits.
     */
    private var feedbackUploading = false
    /**
     * Registered in a property initializer, as the Activity Result API needs before the fragment
     * is created.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> onImageSelected(this, uri) }

    private val notifyPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onNotificationPermissionResult(this, granted) }

    /**
     * Parks onGranted, then asks for POST_NOTIFICATIONS; the answer goes to
     * onNotificationPermissionResult.
     */
    fun requestNotificationPermission(onGranted: () -> Unit) {
        pendingSubscribeAction = onGranted
        notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Explains that notifications must be turned on in system settings; only the positive button
     * leads there.
     */
    private fun showNotificationPermissionDialog(onGranted: (() -> Unit)?) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_notification_settings_title)
            .setMessage(R.string.dialog_notification_settings_message)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.dialog_action_go_settings) { _, _ ->
                openNotificationSettings(onGranted)
            }
            .show()
    }

    /**
     * Parks the action so onResume can run it later, then opens the app's notification settings
     * page.
     */
    fun openNotificationSettings(onGranted: (() -> Unit)?) {
        pendingSubscribeAction = onGranted
        val context = requireContext()
        val appContext = context.applicationContext
        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
            putExtra("android.provider.extra.APP_PACKAGE", appContext.packageName)
        }
        try {
            context.startActivity(intent)
        } catch (_: Throwable) {
            val fallback = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", appContext.packageName, null))
            context.startActivity(fallback)
        }
    }

    // ========== 学习报告 ==========

    private fun showReportContent() {
        // 动态注入 layout_list_with_overlay 到 flContent 中
        val overlayView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_list_with_overlay, content, true)
        // The list layout was attached to content, so these lookups search inside it.
        val recycler = overlayView.findViewById<RecyclerView>(R.id.recyclerList)
        val loading = overlayView.findViewById<TextView>(R.id.topLoadingBar)
        val retryBtn = overlayView.findViewById<TextView>(R.id.btnRetry)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        // The binder's retry control reloads the same list.
        reportListBinder = SubPageListBinder(overlayView, recycler, loading, listOf(retryBtn), { reloadStudyReport(recycler) })
        reloadStudyReport(recycler)
    }

    /**
     * Loads the reports and sets exactly one state: error on null, empty on an empty list, else
     * the list with a new adapter.
     */
    internal fun reloadStudyReport(list: RecyclerView) {
        val binder = reportListBinder ?: return
        binder.showLoading()
        lifecycleScope.launch {
            val reports = ProfileExtrasRepository.loadStudyReport(30)
            if (reports == null) { binder.showError(getString(R.string.common_load_failed)); return@launch }
            if (reports.isEmpty()) { binder.showEmpty(); return@launch }
            binder.showList()
            list.adapter = ReportAdapter(reports)
        }
    }

    /**
     * Read-only adapter over the loaded days; a reload replaces the adapter, not the list.
     */
    class ReportAdapter(private val items: List<StudyReportDayDto>) :
        RecyclerView.Adapter<ReportAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_study_report_day, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // The first row is always treated as today, as is any row whose trimmed label starts
            // with 今天 or 今日.
            holder.bind(item, position == 0 || items[position].dateLabel.trim().let {
                it.startsWith("今天") || it.startsWith("今日")
            })
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            private val tvBadge: TextView = itemView.findViewById(R.id.tvBadge)
            private val tvBook: TextView = itemView.findViewById(R.id.tvBook)
            private val tvWordsHint: TextView = itemView.findViewById(R.id.tvWordsHint)
            private val tvStatWords: TextView = itemView.findViewById(R.id.tvStatWords)
            private val tvStatDuration: TextView = itemView.findViewById(R.id.tvStatDuration)
            private val tvStatAccuracy: TextView = itemView.findViewById(R.id.tvStatAccuracy)
            private val tvStatWrong: TextView = itemView.findViewById(R.id.tvStatWrong)
            private val tvProgressLabel: TextView = itemView.findViewById(R.id.tvProgressLabel)
            private val progress: LinearProgressIndicator = itemView.findViewById(R.id.progressJourney)

            /**
             * Every field and the badge visibility are set on each bind so a recycled row keeps
             * nothing from an earlier day.
             */
            fun bind(day: StudyReportDayDto, isToday: Boolean) {
                val ctx = itemView.context
                // A blank label falls back to the raw date and a blank book name to a fixed label.
                tvDate.text = day.dateLabel.ifBlank { day.date }
                tvBook.text = day.bookName.ifBlank { "当前词书" }

                val wordsLabel = if (isToday) R.string.profile_report_words_today else R.string.profile_report_words_earlier
                val progressLabel = if (isToday) R.string.profile_report_progress_today else R.string.profile_report_progress_earlier
                tvWordsHint.text = ctx.getString(wordsLabel, day.wordsCount)
                tvStatWords.text = ctx.getString(R.string.profile_report_stat_words, day.wordsCount)
                tvStatDuration.text = ctx.getString(R.string.profile_report_stat_duration, day.durationMin)
                tvStatAccuracy.text = ctx.getString(R.string.profile_report_stat_accuracy, day.accuracyPct)
                tvStatWrong.text = ctx.getString(R.string.profile_report_stat_wrong, day.wrongCount)

                // Clamped before display, so 130 shows as 100 and -5 as 0.
                val pct = day.goalPercent.coerceIn(0, 100)
                tvProgressLabel.text = ctx.getString(progressLabel, pct)
                progress.max = 100
                progress.progress = pct

                when {
                    // goalMet wins even at 0%; otherwise any progress shows the in-progress badge
                    // and none hides it.
                    day.goalMet -> {
                        tvBadge.setBackgroundResource(R.drawable.bg_panel_report_badge_success)
                        tvBadge.setTextColor(ctx.getColor(R.color.financeUp))
                        tvBadge.text = ctx.getString(R.string.profile_report_badge_done)
                        tvBadge.visibility = View.VISIBLE
                    }
                    pct > 0 -> {
                        tvBadge.setBackgroundResource(R.drawable.bg_panel_report_badge_expired)
                        tvBadge.setTextColor(ctx.getColor(R.color.financeNeutral))
                        tvBadge.text = ctx.getString(R.string.profile_report_badge_in_progress)
                        tvBadge.visibility = View.VISIBLE
                    }
                    else -> {
                        tvBadge.visibility = View.GONE
                    }
                }
            }
        }
    }

    // ========== 反馈 ==========

    private var feedbackImageAdapter: FeedbackImageAdapter? = null

    /**
     * url is the uploaded address sent with the feedback; displayUri is the picked content URI
     * used for the thumbnail.
     */
    data class FeedbackImage(val url: String, val displayUri: Uri)

    /**
     * The adapter is given this same list, so additions and removals appear after
     * notifyDataSetChanged.
     */
    private val feedbackImages = mutableListOf<FeedbackImage>()

    class FeedbackImageAdapter(
        private val items: List<FeedbackImage>,
        private val onRemove: (Int) -> Unit,
    ) : RecyclerView.Adapter<FeedbackImageAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_image, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], position, onRemove)
        }
        override fun getItemCount(): Int = items.size
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val iv = itemView.findViewById<ImageView>(R.id.ivThumb)
            private val btnRemove = itemView.findViewById<TextView>(R.id.btnRemove)
            fun bind(item: FeedbackImage, pos: Int, onRemove: (Int) -> Unit) {
                Glide.with(itemView).load(item.displayUri).centerCrop().into(iv)
                // The position is fixed at bind time and passed to onRemove when the remove button
                // is tapped.
                btnRemove.setOnClickListener { onRemove(pos) }
            }
        }
    }

    /**
     * Builds the feedback form. newBook changes the hint texts, hides the chips and fixes the
     * category to "new_book"; the chosen category lives in a shared Ref read by saveInput.
     */
    private fun showFeedback(newBook: Boolean) {
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.include_panel_feedback, content, true)

        val chipCat = v.findViewById<ChipGroup>(R.id.chipCategory)
        val et = v.findViewById<EditText>(R.id.etFeedbackContent)

        if (newBook) {
            v.findViewById<TextView>(R.id.tvFeedbackHint).setText(R.string.books_feedback_new_hint)
            et.setHint(R.string.books_feedback_placeholder)
        }

        val tvCharCount = v.findViewById<TextView>(R.id.tvCharCount)
        val btn = v.findViewById<MaterialButton>(R.id.btnFeedbackSubmit)
        val btnAddImage = v.findViewById<View>(R.id.btnAddImage)
        val rvImages = v.findViewById<RecyclerView>(R.id.rvImages)

        // 图片 RecyclerView
        rvImages.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Cleared each time the form is built, so images from an earlier form never reach a new
        // submit.
        feedbackImages.clear()
        feedbackImageAdapter = FeedbackImageAdapter(feedbackImages) { idx -> removeFeedbackImage(this, idx) }
        rvImages.adapter = feedbackImageAdapter

        // Mutable holder shared by the chip listeners and saveInput, so a later chip choice
        // changes what gets submitted.
        val category = Ref.ObjectRef<String>().apply { element = if (newBook) "new_book" else "feature" }

        if (newBook) {
            chipCat.isVisible = false
            // Chip 已隐藏，分类固定
        }

        FEEDBACK_CATS.forEach { (key, label) ->
            chipCat.addView(Chip(requireContext()).apply {
                PanelUiHelper.styleChip(this)
                text = label
                isCheckable = true
                // In new-book mode no chip key equals "new_book", so none starts checked.
                isChecked = (key == category.element)
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) { category.element = key; chipCat.children.forEach { child -> (child as? Chip)?.isChecked = (child.text == label) } }
                }
            })
        }
        chipCat.isSingleSelection = true

        // Counts raw length including spaces, while submit checks the trimmed text.
        tvCharCount.text = getString(R.string.profile_feedback_char_count, et.text?.length ?: 0)
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvCharCount.text = getString(R.string.profile_feedback_char_count, et.text?.length ?: 0)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnAddImage.setOnClickListener { openImagePicker(this) }

        btn.setOnClickListener { saveInput(et, this, btn, category, newBook) }
    }

    /**
     * Copies the picked image into the cache dir, uploads that copy, and always deletes it. On
     * success the remote URL and the original URI are added to the list; each failure shows a
     * toast and clears the busy flag.
     */
    private fun uploadFeedbackImage(uri: Uri) {
        feedbackUploading = true
        lifecycleScope.launch {
            // 本地显示用 content:// URI，上传用 file:// 路径
            val local = withContext(Dispatchers.IO) {
                try {
                    // The extension is the MIME subtype, for example "png" from "image/png", or
                    // "jpg" when the type is unknown.
                    val ext = requireContext().contentResolver.getType(uri)?.substringAfter("/") ?: "jpg"
                    val file = File(requireContext().cacheDir, "feedback_${System.currentTimeMillis()}.$ext")
                    // 源: content:// → 写入 file://
                    requireContext().contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                    // Any error while copying gives null, which stops the upload with a failure
                    // toast.
                    file
                } catch (_: Throwable) { null }
            }
            if (local == null) {
                feedbackUploading = false
                ToastUtils.showToast(requireContext(), getString(R.string.profile_feedback_upload_failed))
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                try {
                    CosUploader.uploadFile(local.absolutePath, "smartdict", "feedback")
                } finally {
                    // The local copy is removed whether the upload returns or throws.
                    local.delete()
                }
            }
            // Cleared before the result check so a failed upload also frees the picker and submit.
            feedbackUploading = false
            if (result == null) {
                ToastUtils.showToast(requireContext(), getString(R.string.profile_feedback_upload_failed))
                return@launch
            }
            feedbackImages.add(FeedbackImage(result.url, uri))
            feedbackImageAdapter?.notifyDataSetChanged()
        }
    }

    // ========== 关于平台 ==========

    private fun showAboutContent() {
        // 点击"关于平台" → 展开中间弹窗 + 检查新版本
        val activity = requireActivity()
        // The about content lives in AboutPlatformDialog; the sheet only opens it and starts an
        // update check.
        AboutPlatformDialog().show(activity.supportFragmentManager, "AboutPlatformDialog")
        AppUpdateChecker.checkAndPrompt(activity, false)
        // Closes the sheet during onCreateView, so the dialog and the update check are all that
        // remain on screen.
        dismissAllowingStateLoss()
    }
}
