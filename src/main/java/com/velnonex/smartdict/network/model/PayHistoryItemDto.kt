/*
 * Payment history entry in which every field has a default.
 */
package com.velnonex.smartdict.network.model

data class PayHistoryItemDto(
    val id: Int = 0,
    val planId: String = "",
    val planTitle: String = "",
    val amountCents: Int = 0,
    val payStatus: String = "",
    val outTradeNo: String = "",
    val paidAt: String = "",
    val createdAt: String = ""
)
