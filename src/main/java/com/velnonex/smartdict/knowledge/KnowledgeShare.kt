/*
 * Cuts a string to at most a given number of UTF-8 bytes, stepping the cut back over continuation
 * bytes so no character is split.
 */
package com.velnonex.smartdict.knowledge

internal object KnowledgeShare {

    /** 按 UTF-8 字节数截断，保证不断开多字节字符。 */
    @JvmStatic
    fun truncateUtf8(bytes: Int, s: String): String {
        if (s.isEmpty()) return s
        val raw = s.toByteArray(Charsets.UTF_8)
        if (raw.size <= bytes) return s
        var end = bytes
        while (end > 0 && (raw[end].toInt() and 0xC0) == 0x80) end--
        return String(raw, 0, end, Charsets.UTF_8)
    }
}
