/*
 * Home-screen widget showing a study word, streak and daily progress, with click targets into the
 * app. onEnabled and onUpdate first register the application context, then arm the midnight
 * refresh. The midnight alarm is only armed while widget instances exist. buildViews assembles the
 * RemoteViews from PropertyStorage and StudyReminderCache in one of two states. In the logged-out
 * state it shows fixed strings and a login target. Otherwise it shows the next word, streak and
 * progress. Its three PendingIntents use distinct request codes 82001 to 82003, so the camera,
 * launch and login targets do not replace one another.
 */
package com.velnonex.smartdict.profile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.velnonex.smartdict.storage.PropertyStorage

class StudyReminderWidgetProvider : AppWidgetProvider() {

    /**
     * Runs when the first instance is added. Arming here relies on hasWidgetInstances already
     * seeing that instance.
     */
    override fun onEnabled(context: Context) {
        // A process started for the widget has not run the app's bootstrap.
        StudyReminderAppContext.setAppContext(context)
        StudyReminderScheduler.scheduleMidnightRefresh(context.applicationContext)
    }

    /**
     * Builds a fresh RemoteViews for each widget id. All ids get identical content.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        StudyReminderAppContext.setAppContext(context)
        StudyReminderCache.resetLearnedToday()
        StudyReminderScheduler.scheduleMidnightRefresh(context.applicationContext)
        for (widgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, buildViews(context))
        }
    }

    companion object {
        fun buildViews(context: Context): RemoteViews {
            StudyReminderCache.resetLearnedToday()
            val packageName = context.packageName
            val views = RemoteViews(packageName, 2131427543)

            // The camera activity is targeted by class name string. SINGLE_TOP reuses an instance
            // already on top, and from_widget marks the launch source.
            val cameraIntent = Intent().setClassName(context, "com.velnonex.smartdict.RecognizeActivity").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("from_widget", true)
            }
            views.setOnClickPendingIntent(
                2131230888,
                PendingIntent.getActivity(
                    context, 82003, cameraIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // The logged-out branch returns early. It blanks the word fields, hides the streak and
            // sets progress to 0, so no stored progress shows while logged out.
            if (PropertyStorage.getBoolean("study_reminder_logged_out")) {
                views.setTextViewText(2131231675, context.getString(2131821120))
                views.setTextViewText(2131231646, "")
                views.setTextViewText(2131231619, context.getString(2131821119))
                views.setViewVisibility(2131231693, View.GONE)
                views.setProgressBar(2131231319, 100, 0, false)
                views.setTextViewText(2131231652, "")
                views.setTextViewText(2131230866, context.getString(2131821118))

                val launchIntent = StudyReminderDeepLink.buildLaunchIntent(context)
                val loginPending = PendingIntent.getActivity(
                    context, 82002, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Both click targets share one login PendingIntent.
                views.setOnClickPendingIntent(2131231771, loginPending)
                views.setOnClickPendingIntent(2131230866, loginPending)
                return views
            }

            // A null word falls back to two fixed placeholder strings.
            val word = StudyReminderCache.getNextWord()
            val goal = PropertyStorage.getInt("study_reminder_daily_goal")
            StudyReminderCache.resetLearnedToday()
            val learned = PropertyStorage.getInt("study_reminder_learned_today")
            val streakDays = PropertyStorage.getInt("study_reminder_streak_days")

            if (word != null) {
                views.setTextViewText(2131231675, word.spell)
                views.setTextViewText(2131231646, StudyReminderCopy.buildCopy(word.uk, word.us))
                views.setTextViewText(2131231619, StudyReminderText.toPlainText(word.meaning))
            } else {
                views.setTextViewText(2131231675, context.getString(2131821117))
                views.setTextViewText(2131231646, "")
                views.setTextViewText(2131231619, context.getString(2131821116))
            }

            // Zero or negative streaks hide the streak view entirely.
            if (streakDays > 0) {
                views.setViewVisibility(2131231693, View.VISIBLE)
                views.setTextViewText(2131231693, context.getString(2131821124, streakDays))
            } else {
                views.setViewVisibility(2131231693, View.GONE)
            }

            // A goal of 0 or less skips the division. Otherwise the percentage is clamped. Learned
            // 7 of goal 20 gives 35, and learned 30 of goal 20 gives 150, clamped to 100.
            val progress = if (goal > 0) {
                ((learned * 100f / goal).toInt()).coerceIn(0, 100)
            } else {
                0
            }
            views.setProgressBar(2131231319, 100, progress, false)
            views.setTextViewText(
                2131231652,
                if (goal > 0) {
                    // With a goal, the label is formatted from both counts. Without one, it is
                    // just the learned count.
                    context.getString(2131821121, learned, goal)
                } else {
                    learned.toString()
                }
            )
            views.setTextViewText(2131230866, context.getString(2131821114))

            val launchIntent = StudyReminderDeepLink.buildLaunchIntent(context)
            val launchPending = PendingIntent.getActivity(
                context, 82001, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Same launch PendingIntent as the login one uses, but under request code 82001, so
            // both entries coexist.
            views.setOnClickPendingIntent(2131231771, launchPending)
            views.setOnClickPendingIntent(2131230866, launchPending)

            return views
        }
    }
}
