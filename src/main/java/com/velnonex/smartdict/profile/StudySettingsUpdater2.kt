package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.StudySettingsDto

/**
 * Returns a copy. kind 0 sets autoAdvanceOnSpell (the auto-next switch) and any other kind sets
 * showEnDefs (the English-definition switch).
 */
class StudySettingsUpdater2(private val flag: Boolean, private val kind: Int) : (StudySettingsDto) -> StudySettingsDto {

    override fun invoke(value: StudySettingsDto): StudySettingsDto {
        return when (kind) {
            0 -> value.copy(autoAdvanceOnSpell = flag)
            else -> value.copy(showEnDefs = flag)
        }
    }
}
