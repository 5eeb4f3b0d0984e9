package com.velnonex.smartdict.network.model

/**
 * 文本翻译接口返回结果。
 */
data class RecognizeTranslateResp(
    val translation: String = ""
)
