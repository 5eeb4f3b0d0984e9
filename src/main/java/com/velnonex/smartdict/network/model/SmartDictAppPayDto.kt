/*
 * Payment parameters for an app order; every field is a String defaulting to empty except
 * amountCents, an Int defaulting to 0.
 */
package com.velnonex.smartdict.network.model

data class SmartDictAppPayDto(
    val outTradeNo: String = "",
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    val packageValue: String = "",
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = "",
    val amountCents: Int = 0
)
