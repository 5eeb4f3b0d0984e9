/*
 * Holds integer scores and optional hint text; fluency and integrity may be null, while overall,
 * accuracy and standard default to zero.
 */
package com.velnonex.smartdict.network.model

data class PronEvalScoresDto(
    val overall: Int = 0,
    val accuracy: Int = 0,
    val fluency: Int? = null,
    val integrity: Int? = null,
    val standard: Int = 0,
    val tip: String? = null,
    val weakSyllable: String? = null
)
