package com.velnonex.smartdict.network.model

/** 学习报告行 */
data class StudyReportDayDto(
    val date: String = "",
    val dateLabel: String = "",
    val bookName: String = "",
    val wordsCount: Int = 0,      // 单词数
    val durationMin: Int = 0,     // 学习时长（分钟）
    val accuracyPct: Int = 0,     // 正确率(%)
    val wrongCount: Int = 0,      // 错词数
    val goalPercent: Int = 0,     // 完成度(%)
    val goalMet: Boolean = false  // 是否达标
)
