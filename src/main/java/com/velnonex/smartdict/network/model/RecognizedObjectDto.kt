package com.velnonex.smartdict.network.model

/**
 * 识别结果列表项。
 */
data class RecognizedObjectDto(
    val word: String = "",
    val labelZh: String? = null,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val color: String? = null,
    val fontSize: Int = 0,
    val hasBorder: Boolean = false,
    val borderColor: String? = null
)
