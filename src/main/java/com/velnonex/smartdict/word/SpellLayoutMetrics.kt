/*
 * Picks text sizes, cell size and gap for a spelling from its trimmed length, shrinking in steps
 * at 11, 15 and 19 characters.
 */
package com.velnonex.smartdict.word

data class SpellLayoutMetrics(
    val spellTextSp: Float,
    val letterTextSp: Float,
    val cellSizeDp: Int,
    val gapDp: Int
) {
    companion object {
        fun forSpell(spell: String): SpellLayoutMetrics {
            // Padded "  internationalization " trims to 20 characters, so the 26sp/12sp tier with
            // 22dp cells and 4dp gaps applies.
            val length = spell.trim().length
            return when {
                length >= 19 -> SpellLayoutMetrics(26f, 12f, 22, 4)
                length >= 15 -> SpellLayoutMetrics(30f, 13f, 24, 4)
                length >= 11 -> SpellLayoutMetrics(34f, 14f, 26, 5)
                else -> DEFAULT
            }
        }

        private val DEFAULT = SpellLayoutMetrics(40f, 16f, 30, 5)
    }
}
