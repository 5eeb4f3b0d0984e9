package com.velnonex.smartdict.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Each midnight alarm fires once, so this receiver re-arms the next one after resetting the count
 * and refreshing the widgets.
 */
class StudyReminderWidgetMidnightReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // A process started for the alarm has not run the app's bootstrap.
        StudyReminderAppContext.setAppContext(appContext)
        StudyReminderCache.resetLearnedToday()
        StudyReminderWidgetUpdater.refreshWidgets()
        StudyReminderScheduler.scheduleMidnightRefresh(appContext)
    }
}
