/*
 * Holds a user's profile, study totals and VIP state; every field defaults to zero, 0.0 or empty
 * text when no value is given.
 */
package com.velnonex.smartdict.network.model

data class UserProfileDto(
    val id: Int = 0,
    val userId: Int = 0,
    val appId: Int = 0,
    val nickName: String = "",
    val avatarUrl: String = "",
    val dailyGoal: Int = 0,
    val streakDays: Int = 0,
    val totalWordsLearned: Int = 0,
    val correctRate: Double = 0.0,
    val vipLevel: Int = 0,
    val vipExpireTime: String = "",
    val vipSource: Int = 0,
)
