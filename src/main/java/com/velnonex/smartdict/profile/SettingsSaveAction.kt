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
    private val goalCard: ChipGroup,
    private val flagMorning: MaterialButton,
    private val flagEvening: MaterialButton,
    private val pronationVersion: MaterialButton,
    private val button: MaterialButton,
    private val label: TextView,
    private val alertSwitch: MaterialSwitch,
    private val switch: MaterialSwitch,
    private val t: TextView,
    private val settings: StudySettingsDto
) : () -> Unit {
    override fun invoke() {
        // Replaces the whole settings object with the saved one instead of merging it into the
        // current value.
        ProfilePanelBottomSheet.updateSettings(sheet) { settings }
        // requireContext throws if the sheet is no longer attached.
        ToastUtils.show(sheet.requireContext(), sheet.getString(R.string.setting_saved))
        // Runs after the update so the rebound views read the new settings.
        sheet.bindSettings(
            goalCard, flagMorning, flagEvening, pronationVersion,
            button, label, alertSwitch, switch, t
        )
    }
}
