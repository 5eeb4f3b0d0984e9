/*
 * Login result with token, expiresAt, an optional user and two optional profiles.
 */
package com.velnonex.smartdict.network.model

data class LoginResponseDto(
    val token: String = "",
    val expiresAt: Long = 0L,
    val user: SysUserDto? = null,
    val smartUserProfile: SmartUserProfileDto? = null,
    val profile: SmartUserProfileDto? = null
)
