package com.velnonex.smartdict.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velnonex.smartdict.storage.PropertyStorage

/**
 * A slot's alarm: shows the reminder unless today's goal is met, and re-arms the slot for the next
 * day. A snooze alarm only shows the reminder.
 */
class StudyReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        val slot = intent.getStringExtra(StudyReminderScheduler.KEY_SLOT) ?: StudyReminderScheduler.SLOT_EVENING
        val snooze = intent.getBooleanExtra(StudyReminderScheduler.KEY_SNOOZE, false)
        val goalMet = PropertyStorage.getString("study_reminder_goal_met_date", "") == StudyReminderCache.getTodayDate()
        if (!goalMet) {
            if (!snooze) {
                StudyReminderCache.resetFiredFlags()
                PropertyStorage.putBoolean("study_reminder_fired_$slot", true)
            }
            StudyReminderNotifier.showReminder(appContext, slot)
        }
        if (!snooze && PropertyStorage.getBoolean("study_reminder_subscribed")) {
            val fallback = if (slot == StudyReminderScheduler.SLOT_MORNING) "08:00" else "21:30"
            StudyReminderScheduler.scheduleSlot(appContext, slot, PropertyStorage.getString("study_reminder_$slot", fallback))
        }
    }
}
