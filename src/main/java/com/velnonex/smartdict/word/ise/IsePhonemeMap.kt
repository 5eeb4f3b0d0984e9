/*
 * Translates one phoneme token from the speech SDK into its IPA symbol through a fixed lookup
 * table. When no entry exists, the input is returned unchanged.
 */
package com.velnonex.smartdict.word.ise

/**
 * 讯飞音素符号 → IPA 国际音标映射。
 */
object IsePhonemeMap {
    /**
     * Keys are lowercase to match toIpa's normalisation. Vowel keys map to symbols with length
     * marks or diphthongs, for example "ow" to "əʊ". Consonant keys mostly map to themselves.
     */
    private val iseToIpa: Map<String, String> = mapOf(
        "ae" to "æ",   // cat
        "ah" to "ʌ",   // but / up
        "aa" to "ɑː",  // father
        "uh" to "ʊ",   // could
        "uw" to "uː",   // food
        "ax" to "ə",   // about（词首虚元音）
        "eh" to "e",   // bed
        "ih" to "ɪ",   // sit
        "iy" to "iː",   // see
        "ao" to "ɔː",  // thought
        "aw" to "aʊ",  // how
        "ay" to "aɪ",  // price
        "ow" to "əʊ",  // go
        "ey" to "eɪ",  // day
        "oy" to "ɔɪ",  // boy
        "er" to "ɜː",  // nurse
        "ar" to "eə",  // square
        "ir" to "ɪə",  // near
        "ur" to "ʊə",  // cure
        "oo" to "ɒ",   // lot
        "b" to "b",
        "d" to "d",
        "g" to "g",
        "p" to "p",
        "t" to "t",
        "k" to "k",
        "f" to "f",
        "v" to "v",
        "z" to "z",
        "s" to "s",
        "sh" to "ʃ",
        "zh" to "ʒ",
        "th" to "θ",
        "dh" to "ð",
        "hh" to "h",
        "ng" to "ŋ",
        "ch" to "tʃ",
        "jh" to "dʒ",
        "m" to "m",
        "n" to "n",
        "l" to "l",
        "r" to "r",
        "w" to "w",
        "y" to "j",
        "tr" to "tr",
        "ts" to "ts",
        "dr" to "dr",
        "dz" to "dz",
    )

    @JvmStatic
    fun toIpa(token: String): String {
        // Trimming and lowercasing let " AE " find "ae" and return æ. A blank token or unknown key
        // returns the original, untrimmed token, so "xx" stays "xx".
        val key = token.trim().lowercase()
        if (key.isEmpty()) return token
        return iseToIpa[key] ?: token
    }
}
