/*
 * Carries the next word saved for the study reminder; book code and name default to empty.
 */
package com.velnonex.smartdict.profile

data class StudyReminderWord(
    val wordId: Int,
    val spell: String,
    val uk: String,
    val us: String,
    val meaning: String,
    val bookCode: String = "",
    val bookName: String = "",
)
