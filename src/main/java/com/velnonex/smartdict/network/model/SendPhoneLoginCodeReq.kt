package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * 请求发送手机号验证码。
 *
 * @property appId 应用标识。
 * @property phone 手机号。
 */
data class SendPhoneLoginCodeReq(
    @SerializedName("app_id") val appId: Int,
    val phone: String
)
