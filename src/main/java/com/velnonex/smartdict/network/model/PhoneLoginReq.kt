/*
 * Phone login request; the app id is serialized under the "app_id" key.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class PhoneLoginReq(
    @SerializedName("app_id") val appId: Int,
    val phone: String,
    val code: String
)
