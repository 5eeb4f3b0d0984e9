/*
 * Word record with id, book code and name, spell, uk, us and meaning, all defaulted.
 */
package com.velnonex.smartdict.network.model

data class HomeSummaryNextWordDto(
    val wordId: Int = 0,
    val bookCode: String = "",
    val bookName: String = "",
    val spell: String = "",
    val uk: String = "",
    val us: String = "",
    val meaning: String = ""
)
