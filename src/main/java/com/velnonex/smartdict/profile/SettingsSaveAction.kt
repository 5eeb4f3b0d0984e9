/*
 * Commits a finished StudySettingsDto to the panel sheet, confirms with a toast, then rebinds the
 * settings controls.
 */
package com.velnonex.smartdict.profile

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.StudySettingsDto

// 应用设置后提示已保存，并刷新设置界面
internal class SettingsSaveAction(
    private val sheet: ProfilePanelBottomSheet,
    private val chipGoals: ChipGroup,
    private val btnCustom: MaterialButton,
    private val btnMorning: MaterialButton,
    private val btnEvening: MaterialButton,
    private val btnSubscribe: MaterialButton,
    private val tvReminderStatus: TextView,
    private val switchAuto: MaterialSwitch,
    private val switchEn: MaterialSwitch,
    private val tvMistake: TextView,
    private val settings: StudySettingsDto
) : () -> Unit {
    override fun invoke() {
        // The lambda ignores the current settings and returns the captured object, so the whole
        // settings value is replaced, not merged.
        ProfilePanelBottomSheet.updateSettings(sheet) { settings }
        ToastUtils.show(sheet.requireContext(), sheet.getString(R.string.setting_saved))
        // This runs after the store, so the controls are refreshed only once the new settings are
        // in place; requireContext above needs the sheet to be attached.
        sheet.bindSettings(
            chipGoals, btnCustom, btnMorning, btnEvening,
            btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake
        )
    }
}
