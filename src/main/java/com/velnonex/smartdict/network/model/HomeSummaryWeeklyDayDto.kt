/*
 * One day's entry: date, day, label, an int value and a today flag.
 */
package com.velnonex.smartdict.network.model

data class HomeSummaryWeeklyDayDto(
    val date: String = "",
    val day: String = "",
    val label: String = "",
    val value: Int = 0,
    val today: Boolean = false
)
