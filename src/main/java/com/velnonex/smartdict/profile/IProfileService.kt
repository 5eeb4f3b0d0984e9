/*
 * Declares the profile module's operations: the daily goal, showing or dismissing a study
 * reminder, book feedback, opening the profile page, saving the active book, and checking for an
 * app update from the main activity.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.MainActivity

/** profile 模块的服务契约 */
interface IProfileService {
    val dailyGoal: Int
    fun showStudyReminder(
        word: StudyReminderWord?,
        goalMet: Boolean,
        dailyGoal: Int,
        todayCount: Int,
        streakDays: Int,
        nickName: String,
    )

    fun dismissReminder(word: StudyReminderWord, learnedToday: Int)
    fun showBookFeedback(activity: FragmentActivity)
    fun openProfilePage(context: Context)
    fun saveActiveBook(bookCode: String, bookName: String)
    fun checkAppUpdate(activity: MainActivity)
}
