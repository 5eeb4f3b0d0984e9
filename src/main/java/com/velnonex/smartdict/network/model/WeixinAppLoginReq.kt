package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * The app id is sent as "app_id", while code keeps its own field name.
 */
data class WeixinAppLoginReq(
    /** 后台应用 id */
    @SerializedName("app_id")
    val appId: Int,
    /** 微信 SDK 返回的 code */
    val code: String,
)
