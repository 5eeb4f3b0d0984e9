/*
 * Builds the intent that reopens the app on the study screen for a reminder. The query values come
 * from an explicit word id, then the cached next word, then the stored active book. The URI is
 * then set as the data of the app's own launch intent.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velnonex.smartdict.storage.PropertyStorage

/**
 * The app's launch intent carrying smartdict://study-reminder?wordId&bookName&bookCode for the cached
 * next word (its book, or else the active book); MainActivity opens it in the study screen.
 */
object StudyReminderDeepLink {
    /**
     * An explicit wordId wins over the cached word's id, and with neither the id parameter is 0.
     * Book name and book code each fall back separately to the stored active book when the cached
     * value is missing or blank; with nothing stored, the parameter is an empty string.
     */
    fun buildLaunchIntent(context: Context, wordId: Int? = null): Intent {
        val word = StudyReminderCache.getNextWord()
        val uri = Uri.Builder()
            .scheme(StudyReminderNotifier.DEEPLINK_SCHEME)
            .authority(StudyReminderNotifier.DEEPLINK_HOST)
            .appendQueryParameter(StudyReminderNotifier.PARAM_WORD_ID, (wordId ?: word?.wordId ?: 0).toString())
            .appendQueryParameter(StudyReminderNotifier.PARAM_BOOK_NAME, word?.bookName?.takeIf { it.isNotBlank() }
                ?: PropertyStorage.getString("study_reminder_active_book_name", ""))
            .appendQueryParameter(StudyReminderNotifier.PARAM_BOOK_CODE, word?.bookCode?.takeIf { it.isNotBlank() }
                ?: PropertyStorage.getString("study_reminder_active_book_code", ""))
            .build()
        // If the package has no launcher activity, an ACTION_VIEW intent limited to this package
        // carries the URI instead. NEW_TASK lets it start from a non-activity context, and
        // CLEAR_TOP reuses an existing instance of the target activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_VIEW).setPackage(context.packageName)
        return launch.setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
