package com.velnonex.smartdict.network.model

/**
 * 发音纠正小贴士。
 */
data class PronounceTipDto(
    val items: List<PronounceTipItemDto>? = null,
    val summary: String? = null
)
