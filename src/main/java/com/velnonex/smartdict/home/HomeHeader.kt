package com.velnonex.smartdict.home

/** 首页头部用户信息 */
data class HomeHeader(
    val nickName: String = "",
    val avatarUrl: String = "",
    val avatarSignedUrl: String? = null,
    /** 连续学习天数 */
    val streakDays: Int = 0
)
