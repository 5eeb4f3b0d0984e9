/*
 * Study settings with preset defaults, such as a daily goal of 30 and reminders at 08:00 and
 * 21:30; implementing Serializable lets the object pass through Java serialization.
 */
package com.velnonex.smartdict.network.model

import java.io.Serializable

data class StudySettingsDto(
    val dailyGoal: Int = 30,                       // 每日目标
    val dailyGoalMode: String = "uniform",
    val dailyGoals: Map<String, Int> = emptyMap(),
    val reminderMorning: String = "08:00",
    val reminderEvening: String = "21:30",
    val autoAdvanceOnSpell: Boolean = false,
    val showEnDefs: Boolean = true,
    val reminderSubscribed: Boolean = false,
    val mistakeAutoThreshold: Int = 3
) : Serializable
