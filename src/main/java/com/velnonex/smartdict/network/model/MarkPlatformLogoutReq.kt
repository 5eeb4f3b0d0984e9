/*
 * Request body naming a platform, with an optional nullable device token.
 */
package com.velnonex.smartdict.network.model

data class MarkPlatformLogoutReq(
    val platform: String,
    val deviceToken: String? = null
)
