/*
 * Login request body carrying an app id together with an account and password.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class PasswordLoginReq(
    // Gson 默认字段名为 appId，这里序列化为 "app_id"
    @SerializedName("app_id") val appId: Int,
    val account: String,
    val password: String
)
