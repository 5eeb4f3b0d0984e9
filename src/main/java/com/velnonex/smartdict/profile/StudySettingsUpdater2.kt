package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.StudySettingsDto

/**
 * Returns a copy. kind 0 sets reminderEnabled and any other kind sets reviewReminderEnabled.
 */
class StudySettingsUpdater2(private val flag: Boolean, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        val settings = value as StudySettingsDto
        return when (kind) {
            0 -> settings.copy(reminderEnabled = flag)
            else -> settings.copy(reviewReminderEnabled = flag)
        }
    }
}
