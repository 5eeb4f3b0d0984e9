/*
 * Holds one labelled coverage entry for a book, with a percent and color.
 */
package com.velnonex.smartdict.network.model

data class BookCoverageItemDto(
    val label: String = "",
    val percent: Int = 0,
    val color: String = "",
)
