/*
 * Carries optional changes to one word; a null field means the field is left unchanged.
 */
package com.velnonex.smartdict.baselib.util

data class WordPatch(
    val favorite: Boolean? = null,
    val mastered: Boolean? = null,
    val encounterCount: Int? = null,
    val wrongCount: Int? = null
)
