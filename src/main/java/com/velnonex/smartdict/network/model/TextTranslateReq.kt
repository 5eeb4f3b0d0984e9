/*
 * Request body that carries only the text to be translated.
 */
package com.velnonex.smartdict.network.model

data class TextTranslateReq(
    val text: String
)
