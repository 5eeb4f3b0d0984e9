/*
 * Fields of one WeChat payment order. startPay copies every field except outTradeNo into the
 * PayReq.
 */
package com.velnonex.smartdict.account

data class WeChatPayParams(
    val outTradeNo: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)
