/*
 * Every field defaults to null; tip is typed Any, so readers must check its runtime type.
 */
package com.velnonex.smartdict.network.model

data class AdvancedPronounceRuleDto(
    val stress: String? = null,
    val variant: String? = null,
    val tip: Any? = null,
)
