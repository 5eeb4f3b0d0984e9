package com.velnonex.smartdict.network.model

/** 好友基本信息 + 状态 */
data class BuddyRecordDto(
    val id: Int = 0,
    val fromUserId: Int = 0,
    val fromName: String = "",
    val fromAvatarUrl: String = "",
    val toUserId: Int = 0,
    val toName: String = "",
    val toAvatarUrl: String = "",
    val status: Int = 0,
    val acceptedAt: String = "",
    val togetherCount: Int = 0,
    val togetherWords: Int = 0,
    val note: String = "",
    val subscribedByFrom: Boolean = false,
    val subscribedByTo: Boolean = false,
    // 好友学习数据
    val peerTotalWords: Int = 0,
    val peerStreakDays: Int = 0,
    val peerStudyDays: Int = 0,
    val peerTodayWords: Int = 0,
    val peerTodayDailyGoal: Int = 0,
    // 好友 VIP
    val peerVipLevel: Int = 0,
    val peerVipExpireTime: String = "",
    // 后端下发的文案
    val shareNudgeTitle: String = "",
    val shareCardTitle: String = "",
    val shareCardLabel: String = "",
    val todayStatusText: String = "",
    val removeBuddyConfirmTitle: String = "",
    val removeBuddyConfirmContent: String = "",
    val createdAt: String = ""
)
