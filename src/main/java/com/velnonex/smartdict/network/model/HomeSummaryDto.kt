/*
 * Summary payload of a per-day weekly list, count and total fields, a recent-word list and an
 * optional next word; each field defaults to zero, an empty list or null.
 */
package com.velnonex.smartdict.network.model

data class HomeSummaryDto(
    val weeklyStats: List<HomeSummaryWeeklyDayDto> = emptyList(),
    val weekWordsTotal: Int = 0,
    val weekDurationMin: Int = 0,
    val mistakeCount: Int = 0,
    val favoriteCount: Int = 0,
    val masteredCount: Int = 0,
    val customWordCount: Int = 0,
    val studyDaysCount: Int = 0,
    val totalWordsLearned: Int = 0,
    val streakDays: Int = 0,
    val recentWords: List<HomeSummaryRecentWordDto> = emptyList(),
    val nextWord: HomeSummaryNextWordDto? = null,
    val pronEvalMaxRecords: Int = 0,
    val reviewDueCount: Int = 0
)
