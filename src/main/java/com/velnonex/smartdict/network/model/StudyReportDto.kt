/*
 * Study report wrapper holding the per-day rows, an empty list by default.
 */
package com.velnonex.smartdict.network.model

data class StudyReportDto(
    val days: List<StudyReportDayDto> = emptyList()
)
