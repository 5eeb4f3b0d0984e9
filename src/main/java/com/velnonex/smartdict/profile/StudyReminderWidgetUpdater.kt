/*
 * Finds this app's StudyReminderWidgetProvider widget instances through AppWidgetManager, both to
 * check whether any are placed and to push fresh views to each one.
 */
package com.velnonex.smartdict.profile

import android.appwidget.AppWidgetManager
import android.content.ComponentName

object StudyReminderWidgetUpdater {
    fun hasWidgetInstances(): Boolean {
        val context = StudyReminderAppContext.getAppContext() ?: return false
        return AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, StudyReminderWidgetProvider::class.java))
            .isNotEmpty()
    }

    fun refreshWidgets() {
        val context = StudyReminderAppContext.getAppContext() ?: return
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, StudyReminderWidgetProvider::class.java))
        if (ids.isEmpty()) {
            return
        }
        // The views are built once and the same object goes to every id; with no app context,
        // hasWidgetInstances returns false and this method does nothing.
        val views = StudyReminderWidgetProvider.buildViews(context)
        ids.forEach { appWidgetId ->
            manager.updateAppWidget(appWidgetId, views)
        }
    }
}
