package com.velnonex.smartdict.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.velnonex.smartdict.storage.PropertyStorage

/** The reminder's Snooze (remind again after the snooze delay) and Start (open the word) actions; the notification's
 * Start button opens the app directly instead, as a receiver may not start an activity from a notification action. */
class StudyReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        val slot = intent.getStringExtra("slot") ?: StudyReminderScheduler.SLOT_EVENING
        NotificationManagerCompat.from(appContext).cancel(intent.getIntExtra("notificationId", 0))
        when (intent.action) {
            ACTION_START -> {
                val wordId = intent.getIntExtra("wordId", 0)
                appContext.startActivity(StudyReminderDeepLink.buildLaunchIntent(appContext, wordId.takeIf { it > 0 }))
            }
            ACTION_SNOOZE -> {
                StudyReminderCache.resetSnoozeCounters()
                val key = "study_reminder_snooze_$slot"
                PropertyStorage.putInt(PropertyStorage.getInt(key) + 1, key)
                StudyReminderScheduler.scheduleExactAlarm(
                    appContext,
                    System.currentTimeMillis() + StudyReminderScheduler.SNOOZE_DELAY_MS,
                    StudyReminderScheduler.buildSnoozeIntent(appContext, slot),
                )
            }
        }
    }

    companion object {
        const val ACTION_START = "com.velnonex.smartdict.STUDY_REMINDER_START"
        const val ACTION_SNOOZE = "com.velnonex.smartdict.STUDY_REMINDER_SNOOZE"
    }
}
