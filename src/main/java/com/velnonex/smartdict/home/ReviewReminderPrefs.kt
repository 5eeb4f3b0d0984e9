package com.velnonex.smartdict.home

import com.velnonex.smartdict.storage.PropertyStorage

object ReviewReminderPrefs {
    private const val SNOOZE_DAYS = 7L
    private const val KEY_SNOOZE_UNTIL = "review_reminder_snooze_until_ms"
    private const val KEY_POPUP_COUNT = "review_reminder_popup_count"
    private const val KEY_POPUP_DATE = "review_reminder_popup_date"
    internal const val MAX_PER_DAY = 2

    /** Stores the time until which the reminder stays hidden, [SNOOZE_DAYS] days from now. */
    fun snooze() {
        // Long arithmetic: 7 × 86,400,000 = 604,800,000 ms added to the current time.
        val untilMs = System.currentTimeMillis() + SNOOZE_DAYS * 24L * 60 * 60 * 1000
        PropertyStorage.putLong(untilMs, KEY_SNOOZE_UNTIL)
    }
}
