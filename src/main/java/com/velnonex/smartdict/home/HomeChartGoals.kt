/*
 * Works out word goals per weekday from study settings. A value that is missing or not positive
 * falls back to a default, and the default itself falls back to 30.
 */
package com.velnonex.smartdict.home

import com.velnonex.smartdict.network.model.StudySettingsDto

object HomeChartGoals {
    private val weekDayKeys = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

    /** 取某天的目标：优先 dayKey，无效时回退 "mon"，再回退 30 */
    fun resolveDayGoal(map: Map<String, Int?>, dayKey: String): Int {
        // Example: map {tue=0, mon=40} with dayKey "tue" skips the zero and returns 40; an empty
        // map returns 30.
        if (!dayKey.isBlank()) {
            map[dayKey]?.takeIf { it > 0 }?.let { return it }
        }
        map["mon"]?.takeIf { it > 0 }?.let { return it }
        return 30
    }

    /**
     * 将「默认每日目标 + 每日个性化」展开为完整的周目标映射。
     * 未设置或非正的天回退为默认目标。
     */
    fun buildWeeklyGoals(settings: StudySettingsDto?, fallbackGoal: Int = 30): LinkedHashMap<String, Int> {
        val defaultGoal = settings?.dailyGoal?.takeIf { it > 0 }
            ?: fallbackGoal.takeIf { it > 0 }
            ?: 30
        // The LinkedHashMap keeps the days in mon-to-sun order. With null settings and
        // fallbackGoal 0, every day becomes 30.
        return weekDayKeys.associateWithTo(LinkedHashMap()) { dayKey ->
            settings?.dailyGoals?.get(dayKey)?.takeIf { it > 0 } ?: defaultGoal
        }
    }
}
