package com.velnonex.smartdict.profile

import androidx.core.text.HtmlCompat
import java.util.regex.Pattern

/**
 * 将多行文本合并为单行纯文本。
 */
object StudyReminderText {

    /**
     * Each line is stripped of tags and unescaped, blank lines are dropped, and the rest are
     * joined into one line. Example: "<b>n.</b> a&amp;b\r\n\r\nadj. c" gives "n. a&b adj. c".
     */
    fun toPlainText(html: String?): String {
        if (html.isNullOrBlank()) return ""
        val plain = html.replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u2028', '\n')
            .replace('\u2029', '\n')
            .lineSequence()
            .map { line ->
                val withoutTags = line.replace(Regex("<[^>]+>"), "")
                // Tags are already gone, so fromHtml here only decodes entities.
                val unescaped = HtmlCompat.fromHtml(withoutTags, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    .toString()
                unescaped.trim()
            }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return Pattern.compile("\\s+").matcher(plain).replaceAll(" ").trim()
    }
}
