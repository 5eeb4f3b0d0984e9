/*
 * Returns a copy of the settings with one reminder time replaced: modifier 0 sets reminderEvening
 * and any other value sets reminderMorning. The input object is left unchanged.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.StudySettingsDto

// 把选中的提醒时间写入 settings 副本
internal class StudySettingsUpdater(
    private val timeText: String,
    private val modifier: Int
) : (StudySettingsDto) -> StudySettingsDto {
    override fun invoke(st: StudySettingsDto): StudySettingsDto {
        return when (modifier) {
            0 -> st.copy(reminderEvening = timeText)
            else -> st.copy(reminderMorning = timeText)
        }
    }
}
