package com.velnonex.smartdict.network.model

/**
 * 单条发音小贴士字段。
 */
data class PronounceTipItemDto(
    val syllable: String = "",
    val structure: String = "",
    val vowel: String = "",
    val sound: String = "",
    val rule: String = ""
)
