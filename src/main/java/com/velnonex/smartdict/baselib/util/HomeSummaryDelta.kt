/*
 * Holds signed changes to four home summary counters, each defaulting to zero; isEmpty is true
 * only when all four are zero.
 */
package com.velnonex.smartdict.baselib.util

data class HomeSummaryDelta(
    val learnedTodayDelta: Int = 0,
    val masteredCountDelta: Int = 0,
    val weekWordsDelta: Int = 0,
    val weekDurationMinDelta: Int = 0,
) {
    val isEmpty: Boolean
        get() = learnedTodayDelta == 0 && masteredCountDelta == 0 &&
            weekWordsDelta == 0 && weekDurationMinDelta == 0

    companion object
}
