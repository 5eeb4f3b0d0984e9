/*
 * Holds one audience tag for a book, with display text and a tone.
 */
package com.velnonex.smartdict.network.model

data class BookAudienceTagDto(
    val text: String = "",
    val tone: String = "",
)
