/*
 * Summary of a system book: its type, code, name and word count.
 */
package com.velnonex.smartdict.network.model

data class SystemBookSummaryDto(
    val bookType: String = "",
    val code: String = "",
    val name: String = "",
    val wordCount: Int = 0,
)
