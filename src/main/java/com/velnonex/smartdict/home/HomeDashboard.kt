package com.velnonex.smartdict.home

import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.HomeSummaryDto

/** 首页聚合数据 */
data class HomeDashboard(
    val summary: HomeSummaryDto?,
    val activeBook: BookUiMapper.ActiveBookView,
    val buddies: List<BuddyRecordDto>,
    val header: HomeHeader = HomeHeader(),
    /** 周目标（mon..sun → 目标词数），默认为空 */
    val weeklyGoalsByDay: Map<String, Int> = emptyMap()
)
