/*
 * Maps a name to one of eight fixed background and text color pairs, so the same first character
 * always gets the same pair.
 */
package com.velnonex.smartdict.buddy

import kotlin.math.abs

object BuddyAvatarPalette {
    data class Colors(
        val bg: Int,
        val text: Int,
    )

    private val palette =
        listOf(
            Colors(-78381, -2024120),
            Colors(-2238722, -8635667),
            Colors(-75862, -1419252),
            Colors(-4528387, -16612153),
            Colors(-3885571, -9623335),
            Colors(-274456, -2414729),
            Colors(-208051, -7192562),
            Colors(-7934036, -15309516),
        )

    fun pickColors(name: String?): Colors {
        val first = name?.firstOrNull() ?: '\u0000'
        /**
         * Index is the character code mod 8, e.g. 'A' (65) picks index 1, and a null or empty name
         * picks index 0.
         */
        val idx = abs(first.code).mod(palette.size)
        return palette[idx]
    }
}
