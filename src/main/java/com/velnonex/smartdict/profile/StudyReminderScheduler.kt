/*
 * Keeps the morning and evening study reminders and a midnight widget refresh armed through
 * AlarmManager. reschedule is the entry point. It returns early unless the user is logged in, the
 * cached settings are subscribed and notifications can be posted. It then calls applySettings to
 * store the times and arm each slot's next alarm, shows any slot already due today through
 * fireIfDue unless today's goal is met, and finally arms the midnight refresh. Each alarm is a
 * broadcast PendingIntent with a fixed request code, so building it again matches the existing one
 * and replaces or cancels that alarm. Blank times fall back to 08:00 and 21:30.
 */
package com.velnonex.smartdict.profile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.storage.PropertyStorage

import java.util.Calendar

object StudyReminderScheduler {
    private const val TAG = "StudyReminderScheduler"
    /**
     * Every PendingIntent built here gets its own request code, so the reminder, snooze and widget
     * alarms stay separate entries and never overwrite each other.
     */
    private const val REQ_MORNING = 81001
    private const val REQ_EVENING = 81002
    private const val REQ_SNOOZE_MORNING = 81011
    private const val REQ_SNOOZE_EVENING = 81012
    private const val REQ_WIDGET_MIDNIGHT = 81030

    /** 稍后提醒延迟 10 分钟 */
    const val SNOOZE_DELAY_MS = 10 * 60 * 1000L
    /**
     * Request code for the activity PendingIntent attached to AlarmClockInfo in
     * scheduleExactAlarm.
     */
    private const val REQ_SHOW_INTENT = 81000

    const val SLOT_MORNING = "morning"
    const val SLOT_EVENING = "evening"

    /**
     * Extra keys put on the broadcast intents built by buildReminderIntent and buildSnoozeIntent.
     */
    const val KEY_SLOT = "slot"
    const val KEY_SNOOZE = "snooze"

    /**
     * Rebuilds the reminder and snooze intents for both slots with the same request codes.
     * am.cancel drops the pending alarm, and intent.cancel() invalidates the PendingIntent itself.
     * The midnight widget alarm is not touched.
     */
    fun cancelAllAlarms(context: Context) {
        val appContext = context.applicationContext
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (slot in arrayOf(SLOT_MORNING, SLOT_EVENING)) {
            for (intent in arrayOf(
                buildReminderIntent(appContext, slot),
                buildSnoozeIntent(appContext, slot)
            )) {
                am.cancel(intent)
                intent.cancel()
            }
        }
    }

    fun reschedule(context: Context) {
        val appContext = context.applicationContext
        if (!StudyReminderHelper.isUserLoggedIn()) return

        val settings = StudyReminderCache.getSettings()
        if (settings == null || !settings.reminderSubscribed) return

        if (!StudyReminderHelper.canPostNotifications(appContext)) return

        applySettings(appContext, settings)

        if (StudyReminderHelper.isUserLoggedIn()) {
            val goalMetDate = PropertyStorage.getString("study_reminder_goal_met_date", "")
            val todayDate = StudyReminderCache.getTodayDate()
            // Due reminders are shown immediately only if the stored goal-met date differs from
            // today's date in the cache. A missing key reads as "" and so counts as not met.
            if (goalMetDate != todayDate) {
                val nowMillis = System.currentTimeMillis()
                // nowMillis is read once, so both slots are judged against the same instant.
                fireIfDue(appContext, SLOT_MORNING, settings.reminderMorning.let { if (it.isBlank()) "08:00" else it }, nowMillis)
                fireIfDue(appContext, SLOT_EVENING, settings.reminderEvening.let { if (it.isBlank()) "21:30" else it }, nowMillis)
            }
        }

        // Only reached when every early-return check above passed.
        scheduleMidnightRefresh(appContext)
    }

    /**
     * The per-slot fired flag is checked first, so once it is true later calls return without
     * showing the slot again.
     */
    fun fireIfDue(context: Context, slot: String, time: String, nowMillis: Long) {
        StudyReminderCache.resetFiredFlags()

        val firedKey = if (slot == SLOT_MORNING) {
            "study_reminder_fired_morning"
        } else {
            "study_reminder_fired_evening"
        }
        if (PropertyStorage.getBoolean(firedKey)) return

        val (h, m) = parseTime(time)
        // Uses today at h:m with zero seconds and no roll to tomorrow. With time "21:30" and now
        // at 21:45 the slot is due, its flag is set and the reminder is shown. At 21:00 nothing
        // happens.
        val triggerTime = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, m)
        }.timeInMillis

        if (nowMillis >= triggerTime) {
            StudyReminderCache.resetFiredFlags()
            if (slot == SLOT_MORNING) {
                PropertyStorage.putBoolean("study_reminder_fired_morning", true)
            } else {
                PropertyStorage.putBoolean("study_reminder_fired_evening", true)
            }
            StudyReminderNotifier.showReminder(context, slot)
        }
    }

    /**
     * Gives the next occurrence of h:m. A time at or before now moves to tomorrow. At 09:00,
     * "08:00" gives tomorrow 08:00. "00:00" always resolves to the coming midnight.
     */
    fun nextTriggerMillis(time: String): Long {
        val (h, m) = parseTime(time)
        val now = Calendar.getInstance()
        val trigger = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, m)
            if (timeInMillis <= now.timeInMillis) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return trigger.timeInMillis
    }

    /**
     * Missing or non-numeric parts default to hour 8 and minute 0, and numbers are clamped. "7:5"
     * gives (7, 5), "25:70" gives (23, 59), "9" gives (9, 0) and "x" gives (8, 0).
     */
    fun parseTime(time: String): Pair<Int, Int> {
        val parts = time.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 8
        val m = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        return h to m
    }

    fun buildReminderIntent(context: Context, slot: String): PendingIntent {
        val requestCode = if (slot == SLOT_MORNING) REQ_MORNING else REQ_EVENING
        val intent = Intent(context, StudyReminderAlarmReceiver::class.java).apply {
            putExtra(KEY_SLOT, slot)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * First tries setAlarmClock, which carries a PendingIntent for the app's launch activity, or
     * null if no launch intent exists. If that throws SecurityException, it falls back to exact or
     * inexact idle alarms.
     */
    fun scheduleExactAlarm(context: Context, timeMillis: Long, intent: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            val showIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
                ?.let {
                    PendingIntent.getActivity(
                        context, REQ_SHOW_INTENT, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
            am.setAlarmClock(AlarmManager.AlarmClockInfo(timeMillis, showIntent), intent)
        } catch (e: SecurityException) {
            Log.w(TAG, "setAlarmClock denied, fallback to exact alarm", e)
            try {
                // canScheduleExactAlarms exists only from API 31, so the SDK check must
                // short-circuit first. Without the exact-alarm grant it goes straight to the
                // inexact call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, intent)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, intent)
                }
            } catch (e2: SecurityException) {
                // Last resort. setAndAllowWhileIdle needs no exact-alarm grant.
                Log.w(TAG, "exact alarm denied, using inexact idle", e2)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, intent)
            }
        }
    }

    /**
     * The alarm fires at the next occurrence of time, so a time already past today is armed for
     * tomorrow.
     */
    fun scheduleSlot(context: Context, slot: String, time: String) {
        val appContext = context.applicationContext
        val pending = buildReminderIntent(appContext, slot)
        val triggerMillis = nextTriggerMillis(time)
        scheduleExactAlarm(appContext, triggerMillis, pending)
    }

    /**
     * With no widget instances nothing is scheduled. An earlier midnight alarm is not cancelled
     * here. The midnight receiver calls this again, so the alarm re-arms itself each night.
     */
    fun scheduleMidnightRefresh(context: Context) {
        if (!StudyReminderWidgetUpdater.hasWidgetInstances()) return

        val appContext = context.applicationContext
        val intent = PendingIntent.getBroadcast(
            appContext,
            REQ_WIDGET_MIDNIGHT,
            Intent(appContext, StudyReminderWidgetMidnightReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val triggerMillis = nextTriggerMillis("00:00")
        scheduleExactAlarm(appContext, triggerMillis, intent)
    }

    /**
     * Carries the same slot extra plus KEY_SNOOZE, with its own request code per slot, so a snooze
     * alarm never replaces the slot's regular alarm.
     */
    fun buildSnoozeIntent(context: Context, slot: String): PendingIntent {
        val requestCode = if (slot == SLOT_MORNING) REQ_SNOOZE_MORNING else REQ_SNOOZE_EVENING
        val intent = Intent(context, StudyReminderAlarmReceiver::class.java).apply {
            putExtra(KEY_SLOT, slot)
            putExtra(KEY_SNOOZE, true)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The subscription flag and defaulted times are stored before any early return, so the stored
     * values reflect the settings even when alarms end up cancelled.
     */
    fun applySettings(context: Context, settings: StudySettingsDto) {
        PropertyStorage.putBoolean("study_reminder_subscribed", settings.reminderSubscribed)
        PropertyStorage.putString(
            "study_reminder_morning",
            settings.reminderMorning.let { if (it.isBlank()) "08:00" else it }
        )
        PropertyStorage.putString(
            "study_reminder_evening",
            settings.reminderEvening.let { if (it.isBlank()) "21:30" else it }
        )

        if (!StudyReminderHelper.isUserLoggedIn()) {
            cancelAllAlarms(context)
            return
        }
        // Unsubscribing also clears the goal-met date, so reschedule's date check starts fresh
        // after a later subscribe.
        if (!settings.reminderSubscribed) {
            cancelAllAlarms(context)
            PropertyStorage.putBoolean("study_reminder_subscribed", false)
            PropertyStorage.remove("study_reminder_goal_met_date")
            return
        }

        if (!StudyReminderHelper.canPostNotifications(context)) {
            cancelAllAlarms(context)
            return
        }

        // Both slots are rescheduled on every call. Because the request codes are fixed, each call
        // replaces the previous alarm for that slot.
        val morning = settings.reminderMorning
        scheduleSlot(context, SLOT_MORNING, if (morning.isBlank()) "08:00" else morning)

        val evening = settings.reminderEvening
        scheduleSlot(context, SLOT_EVENING, if (evening.isBlank()) "21:30" else evening)
    }

}
