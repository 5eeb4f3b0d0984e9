package com.velnonex.smartdict.network.model

/**
 * 文本翻译接口的轻量请求体。
 */
data class RecognizeTranslateReq(
    val text: String
)
