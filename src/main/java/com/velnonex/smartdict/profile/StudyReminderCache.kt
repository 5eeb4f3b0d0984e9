package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.storage.JsonStorage
import com.velnonex.smartdict.storage.PropertyStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The reminder and widget state in PropertyStorage (keys study_reminder_*): the next word, today's
 * goal and count, the streak, the nickname, the active book, and the per-day fired and snooze flags.
 */
object StudyReminderCache {
    private const val KEY_NEXT_WORD = "study_reminder_next_word"
    private const val KEY_FIRED_DATE = "study_reminder_fired_date"
    private const val KEY_SNOOZE_DATE = "study_reminder_snooze_date"
    private const val KEY_LEARNED_DATE = "study_reminder_learned_today_date"

    /** Today as yyyy-MM-dd in the device's time zone. */
    fun getTodayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** What the home page or the widget sync knows: a null word clears the stored one. */
    fun saveSettings(
        word: StudyReminderWord?,
        dailyGoal: Int,
        todayStudyWords: Int,
        streakDays: Int,
        nickName: String? = null,
    ) {
        if (word != null) saveNextWord(word) else JsonStorage.remove(KEY_NEXT_WORD)
        PropertyStorage.putInt(dailyGoal, "study_reminder_daily_goal")
        PropertyStorage.putInt(todayStudyWords, "study_reminder_learned_today")
        PropertyStorage.putString(KEY_LEARNED_DATE, getTodayDate())
        PropertyStorage.putInt(streakDays, "study_reminder_streak_days")
        if (nickName != null) PropertyStorage.putString("study_reminder_nick_name", nickName)
    }

    /** The reminder settings last applied (StudyReminderScheduler.applySettings); null before any. */
    fun getSettings(): StudySettingsDto? {
        if ("study_reminder_subscribed" !in PropertyStorage.allKeys()) return null
        val defaults = StudySettingsDto()
        return defaults.copy(
            dailyGoal = PropertyStorage.getInt("study_reminder_daily_goal").takeIf { it > 0 } ?: defaults.dailyGoal,
            reminderMorning = PropertyStorage.getString("study_reminder_morning", defaults.reminderMorning),
            reminderEvening = PropertyStorage.getString("study_reminder_evening", defaults.reminderEvening),
            reminderSubscribed = PropertyStorage.getBoolean("study_reminder_subscribed"),
        )
    }

    fun saveNextWord(word: StudyReminderWord) = JsonStorage.save(word, KEY_NEXT_WORD)

    fun getNextWord(): StudyReminderWord? = JsonStorage.load(StudyReminderWord::class.java, KEY_NEXT_WORD)

    fun saveActiveBook(bookCode: String, bookName: String) {
        PropertyStorage.putString("study_reminder_active_book_code", bookCode)
        PropertyStorage.putString("study_reminder_active_book_name", bookName)
    }

    /** On a new day both slots may fire again. */
    fun resetFiredFlags() {
        if (!isNewDay(KEY_FIRED_DATE)) return
        PropertyStorage.putBoolean("study_reminder_fired_morning", false)
        PropertyStorage.putBoolean("study_reminder_fired_evening", false)
    }

    /** On a new day each slot may be snoozed twice again. */
    fun resetSnoozeCounters() {
        if (!isNewDay(KEY_SNOOZE_DATE)) return
        PropertyStorage.putInt(0, "study_reminder_snooze_morning")
        PropertyStorage.putInt(0, "study_reminder_snooze_evening")
    }

    /** A count stored on an earlier day reads as 0 today. */
    fun resetLearnedToday() {
        if (!isNewDay(KEY_LEARNED_DATE)) return
        PropertyStorage.putInt(0, "study_reminder_learned_today")
    }

    /** True (and today stored under [dateKey]) when the stored date is not today. */
    private fun isNewDay(dateKey: String): Boolean {
        val today = getTodayDate()
        if (PropertyStorage.getString(dateKey, "") == today) return false
        PropertyStorage.putString(dateKey, today)
        return true
    }
}
