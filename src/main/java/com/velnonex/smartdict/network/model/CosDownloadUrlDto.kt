package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/** COS 下载地址 */
data class CosDownloadUrlDto(
    val url: String = "",
    @SerializedName("url_list") val urlList: List<String>? = null
)
