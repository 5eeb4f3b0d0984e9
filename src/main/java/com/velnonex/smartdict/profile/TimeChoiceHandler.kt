/*
 * Callback for a picked reminder time: stores the time in the sheet's settings and shows it as the
 * button text.
 */
package com.velnonex.smartdict.profile

import com.google.android.material.button.MaterialButton

// 选中提醒时间后写入 ProfilePanelBottomSheet 的 settings，并更新按钮文本
// timespan: 0=晨间 / 其他=暮晚
internal class TimeChoiceHandler(
    private val sheet: ProfilePanelBottomSheet,
    private val button: MaterialButton,
    private val timespan: Int
) : (String) -> Unit {
    override fun invoke(time: String) {
        when (timespan) {
            0 -> {
                // timespan and modifier are inverted here: timespan 0 passes modifier 1, which
                // writes reminderMorning, while the other branch passes 0 to write
                // reminderEvening.
                ProfilePanelBottomSheet.updateSettings(sheet, StudySettingsUpdater(time, 1))
                button.text = time
            }
            else -> {
                ProfilePanelBottomSheet.updateSettings(sheet, StudySettingsUpdater(time, 0))
                button.text = time
            }
        }
    }
}
