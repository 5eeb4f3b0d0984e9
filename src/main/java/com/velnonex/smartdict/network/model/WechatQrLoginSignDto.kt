/*
 * Bundles the app id, nonce, timestamp and signature, each defaulting to empty text.
 */
package com.velnonex.smartdict.network.model

data class WechatQrLoginSignDto(
    val appId: String = "",
    val nonceStr: String = "",
    val timestamp: String = "",
    val signature: String = "",
)
