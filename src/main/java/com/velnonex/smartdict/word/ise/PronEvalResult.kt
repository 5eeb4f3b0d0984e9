/*
 * Holds percentage scores, optional fluency and integrity, the tip, the weak syllable and the
 * source XML.
 */
package com.velnonex.smartdict.word.ise

data class PronEvalResult(
    val overall: Int,
    val accuracy: Int,
    val fluency: Int?,
    val integrity: Int?,
    val standard: Int,
    val tip: String?,
    val weakSyllable: String?,
    val rawXml: String
)
