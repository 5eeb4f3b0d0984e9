package com.velnonex.smartdict.profile

import android.content.Context

/** The application context for the reminder and widget code, set by ProfileServiceImpl.initialize and the widget receivers. */
object StudyReminderAppContext {
    @Volatile
    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun getAppContext(): Context? = appContext
}
