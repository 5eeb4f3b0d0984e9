/*
 * Payment status reply; all four fields are nullable, defaulting to null.
 */
package com.velnonex.smartdict.network.model

data class SmartDictPayStatusDto(
    val payStatus: String? = null,
    val tradeState: String? = null,
    val vipLevel: Int? = null,
    val vipExpireTime: String? = null
)
