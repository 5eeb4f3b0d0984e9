/*
 * Shows the settings overlay's loading state, then starts the study-settings fetch in the sheet's
 * lifecycleScope and passes it every control it fills. The overlay sits in a shared reference
 * holder, so it can be assigned after this action is built.
 */
package com.velnonex.smartdict.profile

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.velnonex.smartdict.baselib.ui.SubPageOverlayBinder
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// 显示加载状态，再拉取学习设置填充界面
internal class SettingsFetchAction(
    private val sheet: ProfilePanelBottomSheet,
    private val userId: Int,
    private val settingsOverlay: Ref.ObjectRef<SubPageOverlayBinder>,
    private val chipGoals: ChipGroup,
    private val btnCustom: MaterialButton,
    private val btnMorning: MaterialButton,
    private val btnEvening: MaterialButton,
    private val btnSubscribe: MaterialButton,
    private val tvReminderStatus: TextView,
    private val switchAuto: MaterialSwitch,
    private val switchEn: MaterialSwitch,
    private val tvMistake: TextView
) : () -> Unit {
    override fun invoke() {
        // element is read when invoke runs, not at construction. If it is still null, this throws
        // the same exception an unset lateinit property would.
        val overlay = settingsOverlay.element
            ?: throw UninitializedPropertyAccessException("lateinit property settingsOverlay has not been initialized")
        // Loading is shown right away, before the coroutine is launched, so the overlay changes
        // state even before the fetch starts.
        overlay.showLoading()
        sheet.lifecycleScope.launch {
            sheet.fetchStudySettings(
                userId, overlay, chipGoals, btnCustom, btnMorning,
                btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake
            )
        }
    }
}
