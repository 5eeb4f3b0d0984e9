/*
 * Builds and posts the morning or evening study-reminder notification. It returns early unless the
 * user is logged in and notifications may be posted, then makes sure the channel exists. It
 * derives a greeting from the slot's configured hour and fills a custom RemoteViews layout from
 * the cached next word and the daily goal. The notification gets a content intent, a Start action
 * that launches the app directly, and a Snooze broadcast action. The Snooze action is offered only
 * while the slot's stored snooze count is below 2.
 */
package com.velnonex.smartdict.profile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velnonex.smartdict.R
import com.velnonex.smartdict.storage.PropertyStorage
import java.util.Calendar

/** 构建学习提醒通知（支持自定义 RemoteViews、深链跳转与稍后提醒）。 */
object StudyReminderNotifier {

    private const val CHANNEL_ID = "study_reminder"
    /**
     * Each slot has a fixed id, so posting a slot again replaces that slot's earlier notification
     * instead of stacking a new one.
     */
    private const val NOTIFICATION_MORNING = 81001
    private const val NOTIFICATION_EVENING = 81002

    const val PARAM_WORD_ID = "wordId"
    const val PARAM_BOOK_NAME = "bookName"
    const val PARAM_BOOK_CODE = "bookCode"
    const val DEEPLINK_SCHEME = "smartdict"
    const val DEEPLINK_HOST = "study-reminder"


    /** 展示定时提醒。 */
    fun showReminder(context: Context, slot: String) {
        if (!StudyReminderHelper.isUserLoggedIn()) {
            return
        }
        if (!StudyReminderHelper.canPostNotifications(context)) {
            return
        }
        // Channels exist only from Android O. Creating a channel with an existing id again keeps
        // the user's own channel settings, so calling this on every reminder is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.study_reminder_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = context.getString(R.string.study_reminder_channel_desc)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        // Any slot other than "morning" is treated as evening, both here and for the snooze key
        // below.
        val notificationId = if (slot == "morning") {
            NOTIFICATION_MORNING
        } else {
            NOTIFICATION_EVENING
        }
        val settings = StudyReminderCache.getSettings()
        val reminderTime = when (slot) {
            "morning" -> settings?.reminderMorning ?: "08:00"
            else -> settings?.reminderEvening ?: "21:30"
        }
        // Only the hour part of "HH:mm" is used. For example, "08:00" gives 8, which selects the
        // morning greeting, and "21:30" gives 21, which selects the evening one. If the text has
        // no number, the current hour is used instead.
        val hour = reminderTime.split(":").getOrNull(0)?.toIntOrNull()
            ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Out-of-range hours are clamped, so "25:00" is treated as 23.
        val hour24 = hour.coerceIn(0, 23)
        val nickName = PropertyStorage.getString("study_reminder_nick_name", "")
            .trim()
            .takeIf { it.isNotEmpty() }

        val bigTitle = when {
            hour24 in 6..11 -> nickName?.let { "☀️ 早安${it}！新的一天，开启背词之旅" }
                ?: "☀️ 早安！今天也要元气满满地背单词~"

            hour24 in 12..17 -> "📖 学习进度别掉队，继续加油！"
            else -> "🌙 睡前5分钟，完成今天最后的积累。"
        }

        val nextWord = StudyReminderCache.getNextWord()
        val goal = PropertyStorage.getInt("study_reminder_daily_goal")
        // With no cached word the id is 0, and the Start intent below turns that into null through
        // takeIf.
        val wordId = nextWord?.wordId ?: 0

        val views = RemoteViews(context.packageName, R.layout.widget_layout).apply {
            setTextViewText(R.id.widget_quote, bigTitle)
            if (nextWord != null) {
                setTextViewText(R.id.widget_word, nextWord.spell)
                val copyText =
                    StudyReminderCopy.buildCopy(uk = nextWord.uk, us = nextWord.us)
                        .ifBlank { context.getString(R.string.study_reminder_notify_desc_default) }
                setTextViewText(R.id.widget_copy, copyText)
                val meaning = StudyReminderText.toPlainText(nextWord.meaning)
                    .ifBlank { context.getString(R.string.study_reminder_word_loading) }
                setTextViewText(R.id.widget_meaning, meaning)
            } else {
                setTextViewText(R.id.widget_word, context.getString(R.string.study_reminder_word_empty))
                setTextViewText(R.id.widget_copy, "")
                setTextViewText(
                    R.id.widget_meaning,
                    context.getString(R.string.study_reminder_notify_desc_default)
                )
            }
            // The date view shows the goal only when one above zero is stored. Otherwise it shows
            // a generic label.
            setTextViewText(
                R.id.widget_date,
                if (goal > 0) "目标 $goal 词" else "今日学习"
            )
        }

        // Start opens the app itself: since Android 12 an activity started from a notification action's
        // broadcast receiver is blocked. The launch screen cancels the notification by its id.
        val startIntent = StudyReminderDeepLink.buildLaunchIntent(context, wordId.takeIf { it > 0 })
            .putExtra("notificationId", notificationId)
        // The request codes follow the pattern id*10+1 for Start and id*10+2 for Snooze, for
        // example 810011 and 810012 for the morning slot. The content intent uses the plain id.
        // Keeping the codes distinct stops FLAG_UPDATE_CURRENT from overwriting one
        // PendingIntent's extras with another's.
        val startPending = PendingIntent.getActivity(
            context,
            notificationId * 10 + 1,
            startIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val snoozeIntent = Intent(context, StudyReminderActionReceiver::class.java).apply {
            action = "com.velnonex.smartdict.STUDY_REMINDER_SNOOZE"
            putExtra("slot", slot)
            putExtra("notificationId", notificationId)
        }
        val snoozePending = PendingIntent.getBroadcast(
            context,
            notificationId * 10 + 2,
            snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The collapsed text is "word · meaning". It falls back to the greeting when the meaning
        // is blank or when there is no word at all.
        val summaryLine = nextWord?.let {
            val m = StudyReminderText.toPlainText(it.meaning)
            if (m.isNotBlank()) "${it.spell} · $m" else "${it.spell} · $bigTitle"
        } ?: bigTitle

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ai_stt)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(views)
            .setCustomBigContentView(views)
            .setContentTitle(context.getString(R.string.study_reminder_notify_title))
            .setContentText(summaryLine)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    StudyReminderDeepLink.buildLaunchIntent(
                        context,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .addAction(
                0,
                context.getString(R.string.study_reminder_notify_action_start),
                startPending
            )
        // The counters go through the cache's reset step before the slot's snooze count is read
        // below.
        StudyReminderCache.resetSnoozeCounters()
        val snoozeCountKey = if (slot == "morning") {
            "study_reminder_snooze_morning"
        } else {
            "study_reminder_snooze_evening"
        }
        // The count check limits Snooze to counts 0 and 1. At 2 or more, only Start and the
        // content tap remain.
        if (PropertyStorage.getInt(snoozeCountKey) < 2) {
            builder.addAction(
                0,
                context.getString(R.string.study_reminder_notify_action_snooze),
                snoozePending,
            )
        }

        // Posting with the slot's fixed id replaces any reminder of that slot still on screen.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }


}
