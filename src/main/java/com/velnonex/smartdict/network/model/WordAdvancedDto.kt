/*
 * Groups a word's root, etymology and pronunciation rule, each nullable and null by default.
 */
package com.velnonex.smartdict.network.model

data class WordAdvancedDto(
    val root: AdvancedRootDto? = null,
    val etymology: String? = null,
    val pronounceRule: AdvancedPronounceRuleDto? = null,
)
