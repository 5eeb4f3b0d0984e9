/*
 * Implements IProfileService by storing study reminder progress in StudyReminderCache and
 * PropertyStorage and refreshing the reminder widgets after each change. Writes to the goal-met
 * date happen only while the reminder subscription flag is set. The other methods open profile
 * screens or panels. initialize stores the app context, schedules reminders, registers the
 * services and retries a pending logout before it hooks into login changes.
 */
package com.velnonex.smartdict.profile

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.storage.PropertyStorage

/**
 * 个人模块对外服务实现，在 [initialize] 时注册。
 */
object ProfileServiceImpl : IProfileService {

    /**
     * Settings and widgets update whatever the subscription state. When subscribed, the goal-met
     * date is set to today if goalMet is true and cleared to an empty string otherwise.
     */
    override fun showStudyReminder(
        word: StudyReminderWord?,
        goalMet: Boolean,
        dailyGoal: Int,
        todayCount: Int,
        streakDays: Int,
        nickName: String
    ) {
        StudyReminderCache.saveSettings(word, dailyGoal, todayCount, streakDays, nickName)
        StudyReminderWidgetUpdater.refreshWidgets()
        if (!PropertyStorage.getBoolean("study_reminder_subscribed")) return
        PropertyStorage.putString(
            "study_reminder_goal_met_date",
            if (goalMet) StudyReminderCache.getTodayDate() else "",
        )
    }

    override fun dismissReminder(
        word: StudyReminderWord,
        learnedToday: Int
    ) {
        StudyReminderCache.saveNextWord(word)
        // A blank book code leaves the previously saved active book unchanged.
        if (!word.bookCode.isBlank()) {
            StudyReminderCache.saveActiveBook(word.bookCode, word.bookName)
        }
        // A negative learnedToday skips storing the count and its date, but the widgets still
        // refresh.
        if (learnedToday >= 0) {
            PropertyStorage.putInt(learnedToday, "study_reminder_learned_today")
            PropertyStorage.putString(
                "study_reminder_learned_today_date",
                StudyReminderCache.getTodayDate(),
            )
        }
        StudyReminderWidgetUpdater.refreshWidgets()
        if (!PropertyStorage.getBoolean("study_reminder_subscribed")) return
        // Example: goal 20 with learnedToday 20 marks today met, while 19 returns early and leaves
        // any earlier met date in place.
        val goal = PropertyStorage.getInt("study_reminder_daily_goal")
        // A goal of zero or less never counts as met. Otherwise the day is marked met once
        // learnedToday reaches the goal.
        if (goal <= 0 || learnedToday < goal) return
        PropertyStorage.putString(
            "study_reminder_goal_met_date",
            StudyReminderCache.getTodayDate(),
        )
    }

    override fun saveActiveBook(bookCode: String, bookName: String) {
        StudyReminderCache.saveActiveBook(bookCode, bookName)
    }

    /**
     * Read from storage on each access, so it reflects the latest saved goal.
     */
    override val dailyGoal: Int get() = PropertyStorage.getInt("study_reminder_daily_goal")

    override fun openProfilePage(context: Context) {
        context.startActivity(Intent(context, ProfileActivity::class.java))
    }

    override fun showBookFeedback(activity: FragmentActivity) {
        ProfilePanelBottomSheet.show(activity, "new_book_feedback")
    }

    override fun checkAppUpdate(activity: MainActivity) {
        AppUpdateChecker.checkAndPrompt(activity, throttled = true)
    }

    /** 初始化：调度提醒 → 注册对外实现 → 重试待处理登出 → 注册用户监听。 */
    fun initialize(context: Application) {
        StudyReminderAppContext.setAppContext(context)
        StudyReminderScheduler.reschedule(context.applicationContext)
        StudyReminderScheduler.scheduleMidnightRefresh(context.applicationContext)

        // After this, ServiceManager hands out this object and VipServiceImpl for their
        // interfaces.
        ServiceManager.registerService(IProfileService::class.java, this)
        ServiceManager.registerService(IVipService::class.java, VipServiceImpl)

        StudyReminderLogout.retryPendingLogout()

        // A listener is added only if IUserService is already registered. Each login change builds
        // a new ProfileLambda with the application.
        ServiceManager.getService<IUserService>()?.addListener { loggedIn -> ProfileLambda(context, 5).invoke(loggedIn) }
    }
}
