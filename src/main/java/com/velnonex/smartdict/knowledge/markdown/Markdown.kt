/*
 * Turns a small Markdown dialect into MdBlock and MdInline values for display. parseBlocks walks
 * the text line by line and groups lines into paragraphs, fenced examples, quote callouts, pipe
 * tables and headings. It hands each run of inline text to parseInlines. parseInlines splits out
 * [text](url) links and passes the remaining text to autoLinkText, which turns bare http or https
 * URLs into links. Both strip bold, italic and code markers first, and the object keeps no state
 * beyond its compiled regexes.
 */
package com.velnonex.smartdict.knowledge.markdown

object Markdown {

    /**
     * Matches [text](url), where text is any run without ']' and url is non-empty with no ')' or
     * whitespace, so a URL containing spaces or parentheses is not taken as a link.
     */
    private val linkRe = Regex("""\[([^\]]+)\]\(([^)\s]+)\)""")
    private val autoUrlRe = Regex("""(https?://[^\s<>\[\]()]+)""")
    /**
     * A separator row holds only whitespace, pipes, colons and hyphens, e.g. "| :-- | --: |".
     */
    private val tableSepRe = Regex("""^[\s|:\-]+$""")

    /**
     * Gives the visible text of the spans and drops link targets: [Text("see "), Link("Docs",
     * url)] gives "see Docs".
     */
    fun join(items: List<MdInline>): String {
        val sb = StringBuilder()
        for (it in items) {
            when (it) {
                is MdInline.Text -> sb.append(it.text)
                is MdInline.Link -> sb.append(it.text)
            }
        }
        return sb.toString()
    }

    fun normalizeUrl(raw: String): String {
        val u = raw.trim()
        if (u.matches(Regex("^https?://.*", RegexOption.IGNORE_CASE))) return u
        if (u.startsWith("//")) return "https:$u"
        return u
    }

    fun parseBlocks(md: String?): List<MdBlock> {
        if (md.isNullOrEmpty()) return emptyList()
        val out = ArrayList<MdBlock>()
        // CRLF and lone CR endings are unified first, so the split gives one entry per line.
        val lines = md.replace("\r\n", "\n").replace("\r", "\n").split("\n")

        // Closes the pending paragraph, if any, as one P block and clears the buffer for the next
        // one.
        fun flushParagraph(buf: StringBuilder) {
            if (buf.isNotEmpty()) {
                out.add(MdBlock.P(parseInlines(buf.toString())))
                buf.setLength(0)
            }
        }

        var i = 0
        val paragraph = StringBuilder()

        // Checks run in a fixed order: blank, fence, quote, table, heading, then paragraph, so a
        // line that fits two kinds gets the earlier one.
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            if (trimmed.isEmpty()) {
                flushParagraph(paragraph)
                i++
                continue
            }

            // Fence lines are trimmed and blank ones dropped; an unclosed fence takes every line
            // to the end, and an empty fence adds no block.
            if (trimmed.startsWith("```")) {
                flushParagraph(paragraph)
                i++
                val block = ArrayList<String>()
                while (i < lines.size) {
                    val t = lines[i].trim()
                    if (t.startsWith("```")) break
                    if (t.isNotEmpty()) block.add(t)
                    i++
                }
                // Steps past the closing fence only when one was found.
                if (i < lines.size) i++
                if (block.isNotEmpty()) out.add(MdBlock.Example(block))
                continue
            }

            // Consecutive '>' lines form one callout, and a bare '>' line is skipped without
            // ending it.
            if (trimmed.startsWith(">")) {
                flushParagraph(paragraph)
                val callLines = ArrayList<List<MdInline>>()
                while (i < lines.size) {
                    val t = lines[i].trim()
                    if (!t.startsWith(">")) break
                    val ci = t.removePrefix(">").trimStart()
                    if (ci.isNotEmpty()) callLines.add(parseInlines(ci))
                    i++
                }
                if (callLines.isNotEmpty()) out.add(MdBlock.Callout(callLines))
                continue
            }

            // A line with '|' that is not followed by a separator row falls through to the heading
            // and paragraph checks.
            if (trimmed.contains("|")) {
                val next = if (i + 1 < lines.size) lines[i + 1].trim() else ""
                // A table starts when the next line is a separator row such as "|---|---|".
                if (next.contains('-') && tableSepRe.matches(next)) {
                    flushParagraph(paragraph)
                    val hd = splitTableRow(trimmed)
                    val header = hd.map { parseInlines(it) }
                    // Skips both the header and the separator line; body rows then run until a
                    // blank line or a line without '|'.
                    i += 2
                    val rows = ArrayList<List<List<MdInline>>>()
                    while (i < lines.size) {
                        val t = lines[i].trim()
                        if (t.isEmpty() || !t.contains("|")) break
                        val cells = splitTableRow(lines[i]).map { parseInlines(it) }
                        rows.add(cells)
                        i++
                    }
                    out.add(MdBlock.Table(header, rows))
                    continue
                }
            }

            if (trimmed.startsWith("#")) {
                flushParagraph(paragraph)
                // Every heading level becomes H2, e.g. "### Verbs" yields "Verbs".
                val headerText = trimmed.replace(Regex("^#+\\s*"), "")
                out.add(MdBlock.H2(parseInlines(headerText)))
                i++
                continue
            }

            // Paragraph lines are joined by one space, so a single line break inside a paragraph
            // reads as a space.
            if (paragraph.isNotEmpty()) paragraph.append(' ')
            paragraph.append(trimmed)
            i++
        }

        flushParagraph(paragraph)
        return out
    }

    fun parseInlines(raw: String): List<MdInline> {
        // An empty Text is returned here and at the other empty exits instead of an empty list, so
        // callers always get at least one span.
        if (raw.isEmpty()) return listOf(MdInline.Text(""))

        val spans = ArrayList<MdInline>()
        var idx = 0
        for (m in linkRe.findAll(raw)) {
            if (m.range.first > idx) {
                spans.addAll(autoLinkText(raw.substring(idx, m.range.first)))
            }
            // Emphasis is stripped from the link text; if nothing is left, the whole match is kept
            // as plain text.
            val text = stripEmphasis(m.groupValues[1]).trim()
            val url = normalizeUrl(m.groupValues[2])
            if (text.isNotEmpty() && url.isNotEmpty()) {
                spans.add(MdInline.Link(text, url))
            } else {
                spans.addAll(autoLinkText(m.value))
            }
            idx = m.range.last + 1
        }
        if (idx < raw.length) {
            spans.addAll(autoLinkText(raw.substring(idx)))
        }
        if (spans.isEmpty()) return listOf(MdInline.Text(""))

        val merged = ArrayList<MdInline>()
        for (s in spans) {
            if (s is MdInline.Text && s.text.isEmpty()) continue
            val last = merged.lastOrNull()
            if (s is MdInline.Text && last is MdInline.Text) {
                merged[merged.size - 1] = MdInline.Text(last.text + s.text)
            } else {
                merged.add(s)
            }
        }
        return if (merged.isEmpty()) listOf(MdInline.Text("")) else merged
    }

    fun autoLinkText(plain: String): List<MdInline> {
        // Emphasis is stripped before the URL search, so match offsets refer to the stripped text,
        // and the link text keeps the URL as it was written.
        val t = stripEmphasis(plain)
        if (t.isEmpty()) return emptyList()
        val out = ArrayList<MdInline>()
        var pos = 0
        for (m in autoUrlRe.findAll(t)) {
            if (m.range.first > pos) out.add(MdInline.Text(t.substring(pos, m.range.first)))
            val url = normalizeUrl(m.value)
            out.add(MdInline.Link(m.value, url))
            pos = m.range.last + 1
        }
        if (pos < t.length) out.add(MdInline.Text(t.substring(pos)))
        return out
    }

    /**
     * Outer pipes are removed and cells are trimmed, keeping empty cells: "| a || b |" gives ["a",
     * "", "b"].
     */
    fun splitTableRow(line: String): ArrayList<String> {
        var row = line.trim()
        if (row.startsWith("|")) row = row.removePrefix("|")
        if (row.endsWith("|")) row = row.removeSuffix("|")
        val parts = row.split("|").map { it.trim() }
        val r = ArrayList<String>(parts.size)
        r.addAll(parts)
        return r
    }

    /**
     * Double markers are removed before the single '*', so "**a** and *b*" becomes "a and b" with
     * no stray asterisks; each match is lazy and stays within one line.
     */
    fun stripEmphasis(s: String): String {
        var r = s
        r = r.replace(Regex("""\*\*(.+?)\*\*"""), "$1")
        r = r.replace(Regex("""__(.+?)__"""), "$1")
        r = r.replace(Regex("""`(.+?)`"""), "$1")
        r = r.replace(Regex("""\*(.+?)\*"""), "$1")
        return r
    }
}
