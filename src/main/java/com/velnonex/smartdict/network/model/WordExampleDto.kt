/*
 * Two strings default to empty text, while highlight alone defaults to null.
 */
package com.velnonex.smartdict.network.model

data class WordExampleDto(
    val en: String = "",
    val zh: String = "",
    val highlight: String? = null,
)
