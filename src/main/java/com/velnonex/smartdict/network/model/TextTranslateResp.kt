/*
 * Translation result with source text, translated text and both languages, all empty by default.
 */
package com.velnonex.smartdict.network.model

data class TextTranslateResp(
    val sourceText: String = "",
    val translation: String = "",
    val sourceLang: String = "",
    val targetLang: String = ""
)
