/*
 * Inline spans: plain text, or link text with its target URL.
 */
package com.velnonex.smartdict.knowledge.markdown

sealed class MdInline {
    data class Text(val text: String) : MdInline()
    data class Link(val text: String, val url: String) : MdInline()
}
