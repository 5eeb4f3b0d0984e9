/*
 * User profile reply; strings default to empty and counts to zero.
 */
package com.velnonex.smartdict.network.model

data class SmartUserProfileDto(
    val nickName: String = "",
    val avatarUrl: String = "",
    val streakDays: Int = 0,
    val dailyGoal: Int = 0
)
