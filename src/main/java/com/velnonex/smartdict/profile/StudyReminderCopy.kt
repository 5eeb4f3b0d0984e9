package com.velnonex.smartdict.profile

/** The phonetics line of the reminder and the widget. */
object StudyReminderCopy {
    /** "英 /uk/  美 /us/", leaving out a blank side; blank when both are blank. */
    fun buildCopy(uk: String?, us: String?): String = listOfNotNull(
        uk?.trim()?.takeIf { it.isNotEmpty() }?.let { "英 /$it/" },
        us?.trim()?.takeIf { it.isNotEmpty() }?.let { "美 /$it/" },
    ).joinToString("  ")
}
