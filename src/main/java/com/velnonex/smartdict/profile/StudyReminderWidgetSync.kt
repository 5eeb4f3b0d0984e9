/*
 * After login, fetches the home summary and study settings, stores the next word, daily goal,
 * today's count and streak in StudyReminderCache, then has StudyReminderWidgetUpdater redraw the
 * widgets. Fetching runs on the IO dispatcher and the rest on the main dispatcher, and nothing
 * runs when no widget is placed.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.HomeSummaryDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object StudyReminderWidgetSync {
    /**
     * SupervisorJob keeps one failed sync from cancelling the whole scope, so later calls to
     * syncAfterLogin can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun syncAfterLogin(context: Context) {
        if (!StudyReminderWidgetUpdater.hasWidgetInstances()) {
            return
        }
        scope.launch {
            val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
            if (userId <= 0) {
                return@launch
            }
            // A request error or an unsuccessful body yields null and ends the sync with the cache
            // untouched; cancellation is rethrown so the coroutine still stops.
            val home = withContext(Dispatchers.IO) {
                runCatching {
                    val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
                    val body: ApiResponse<HomeSummaryDto> = api.homeSummary()
                    if (body.isSuccess) body.data else null
                }.onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
            } ?: return@launch
            val study = withContext(Dispatchers.IO) {
                ProfileExtrasRepository.loadStudySettings(userId)
            }
            // With no weekly entry marked today, today's count is saved as 0 and the per-day goal
            // override is skipped.
            val today = home.weeklyStats.firstOrNull { it.today == true }
            val nextWord = home.nextWord?.let {
                StudyReminderWord(
                    wordId = it.wordId,
                    spell = it.spell,
                    uk = it.uk,
                    us = it.us,
                    meaning = it.meaning,
                    bookCode = it.bookCode,
                    bookName = it.bookName,
                )
            }
            // Example: no settings or a goal of 0 gives 30; a goal of 20 with a per-day goal of 15
            // under today's key gives 15.
            var dailyGoal = study?.dailyGoal?.takeIf { it > 0 } ?: 30
            // A positive per-day goal for today overrides the general daily goal
            val todayKey = today?.day
            if (!todayKey.isNullOrBlank() && study != null) {
                study.dailyGoals[todayKey]?.takeIf { it > 0 }?.let { dailyGoal = it }
            }
            StudyReminderCache.saveSettings(
                word = nextWord,
                dailyGoal = dailyGoal,
                todayStudyWords = today?.value ?: 0,
                streakDays = home.streakDays,
            )
            StudyReminderWidgetUpdater.refreshWidgets()
        }
    }
}
