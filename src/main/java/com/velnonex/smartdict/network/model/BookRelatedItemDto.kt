/*
 * Describes a related book, with its cover fields, relation and status; missing values default to
 * zero or empty strings.
 */
package com.velnonex.smartdict.network.model

data class BookRelatedItemDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val total: Int = 0,
    val cover: String = "",
    val coverMain: String = "",
    val coverSub: String = "",
    val relation: String = "",
    val status: String = "",
)
