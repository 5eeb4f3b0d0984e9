package com.velnonex.smartdict.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The app's launch intent carrying smartdict://study-reminder?wordId&bookName&bookCode for the cached next word. */
object StudyReminderDeepLink {
    fun buildLaunchIntent(context: Context, wordId: Int? = null): Intent {
        val word = StudyReminderCache.getNextWord()
        val uri = Uri.Builder()
            .scheme(StudyReminderNotifier.DEEPLINK_SCHEME)
            .authority(StudyReminderNotifier.DEEPLINK_HOST)
            .appendQueryParameter(StudyReminderNotifier.PARAM_WORD_ID, (wordId ?: word?.wordId ?: 0).toString())
            .appendQueryParameter(StudyReminderNotifier.PARAM_BOOK_NAME, word?.bookName.orEmpty())
            .appendQueryParameter(StudyReminderNotifier.PARAM_BOOK_CODE, word?.bookCode.orEmpty())
            .build()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_VIEW).setPackage(context.packageName)
        return launch.setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
