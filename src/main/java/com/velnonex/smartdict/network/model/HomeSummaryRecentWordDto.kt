/*
 * Small word entry of id, spell and meaning, each defaulted.
 */
package com.velnonex.smartdict.network.model

data class HomeSummaryRecentWordDto(
    val wordId: Int = 0,
    val spell: String = "",
    val meaning: String = ""
)
