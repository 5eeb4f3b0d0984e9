package com.velnonex.smartdict.network.model

/**
 * 图像识别接口的响应体。
 */
data class RecognizeImageResp(
    val textContent: String? = null,
    val textTranslation: String? = null,
    val words: List<RecognizedObjectDto> = emptyList(),
    val locked: Boolean = false,
    val vipActive: Boolean = false,
    val quotaUsed: Int = 0,
    val quotaLimit: Int = 0,
    val quotaRemaining: Int = 0
)
