/*
 * Block-level results of Markdown.parseBlocks, one subclass per adapter row kind; Example keeps
 * plain strings, and the others keep inline spans.
 */
package com.velnonex.smartdict.knowledge.markdown

sealed class MdBlock {
    data class H2(val inlines: List<MdInline>) : MdBlock()
    data class P(val inlines: List<MdInline>) : MdBlock()
    data class Example(val lines: List<String>) : MdBlock()
    data class Callout(val lines: List<List<MdInline>>) : MdBlock()
    data class Table(val header: List<List<MdInline>>, val rows: List<List<List<MdInline>>>) : MdBlock()
}
