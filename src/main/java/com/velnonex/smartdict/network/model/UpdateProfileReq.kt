/*
 * Profile update where each of the three fields is nullable and null by default.
 */
package com.velnonex.smartdict.network.model

data class UpdateProfileReq(
    val nickName: String? = null,
    val avatarUrl: String? = null,
    val dailyGoal: Int? = null,
)
