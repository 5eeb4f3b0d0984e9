package com.velnonex.smartdict.network.model

/** COS 上传结果：可访问的 URL 与对象 key。 */
data class CosUploadResult(
    val url: String,
    val key: String
)
