/*
 * Turns a speech-evaluation XML string into a PronEvalResult. parse walks the pull-parser events
 * until it reaches the first start tag with a parseable total_score, and reads the dimension
 * scores from that tag. For fluency, integrity and standard it falls back to a regex search over
 * the whole text. Each score is normalised by toPercentScore. Separately, regexes over the raw
 * text collect every syll block with its phones, and buildTipFromSyllables turns those into one
 * tip and an optional weak syllable. The object keeps no mutable state between calls.
 */
package com.velnonex.smartdict.word.ise

import android.util.Xml
import java.io.StringReader
import java.util.regex.Pattern
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.xmlpull.v1.XmlPullParser

/**
 * ISE 评测结果 XML 的轻量解析器。
 *
 * - 从首个带 total_score 属性的开始标签读取各维度分
 * - 用正则提取 <syll>/<phone> 的音节与音素信息
 */
object IseXmlParser {

    /** dp_message 值到中文提示标签的映射。 */
    private val dpLabels = mapOf(
        16 to "漏读", 32 to "增读", 64 to "回读", 128 to "读错"
    )

    /** 单个音节的评估块：[content] 音节原文，[score] 音节分，[accent] 是否重音，[phones] 每个音素的 (音素文本, dp_message 值)。 */
    data class Syll(
        val content: String,
        val score: Float,
        val accent: Boolean,
        val phones: List<Pair<String, Int>>
    )

    /**
     * 解析 ISE 评测结果 XML：从首个带 total_score 的开始标签读取各维度分，
     * 并由音节级 <syll>/<phone> 生成提示与薄弱音节；没有这样的标签时返回 null。
     */
    fun parse(xml: String): PronEvalResult? {
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(StringReader(xml))
        }
        var event = parser.eventType

        while (event != XmlPullParser.END_DOCUMENT) {
            // 只认开始事件
            if (event == XmlPullParser.START_TAG) {
                // Any start tag qualifies, whatever its name. A total_score that is absent or not
                // numeric yields null, so the loop moves on to later tags.
                val totalScore = parser.findFloatAttribute("total_score")
                if (totalScore != null) {
                    val accuracyScoreRaw =
                        parser.findFloatAttribute("accuracy_score") ?: totalScore
                    val overall = totalScore.toPercentScore()
                    val accuracy = accuracyScoreRaw.toPercentScore()
                    // Fluency stays null unless the attribute name appears somewhere in the text.
                    // The current tag's value wins; otherwise the first textual match anywhere is
                    // used, and that match may belong to another element.
                    val fluency =
                        if (xml.hasAttributeInText("fluency_score")) {
                            parser.findFloatAttribute("fluency_score")?.toPercentScore()
                                ?: xml.findFloatAttributeInText("fluency_score")?.toPercentScore()
                        } else {
                            null
                        }
                    val integrity =
                        if (xml.hasAttributeInText("integrity_score")) {
                            parser.findFloatAttribute("integrity_score")?.toPercentScore()
                                ?: xml.findFloatAttributeInText("integrity_score")?.toPercentScore()
                        } else {
                            null
                        }
                    val standardRaw = parser.findFloatAttribute("standard_score")
                        ?: xml.findFloatAttributeInText("standard_score")
                    // With no positive standard_score, accuracy is mapped through a square root:
                    // accuracy 64 gives sqrt(64)=8, times 10 gives 80; accuracy 49 gives 70.
                    val standard = when {
                        standardRaw != null && standardRaw > 0f -> {
                            // 有正的 standard_score 时直接换算
                            standardRaw.toPercentScore()
                        }
                        // 兜底：由准确度分开方后乘 10 换算
                        else ->
                            sqrt(accuracy.coerceIn(0, 100).toDouble())
                                .times(10)
                                .roundToInt()
                    }
                    // Syllables come from the whole document, not only from beneath the tag that
                    // held total_score.
                    val syllablesInSent = parseSentSyllables(xml)
                    val (tip, weakSyllable) = buildTipFromSyllables(syllablesInSent)
                    return PronEvalResult(
                        overall = overall,
                        accuracy = accuracy,
                        fluency = fluency,
                        integrity = integrity,
                        standard = standard,
                        tip = tip,
                        weakSyllable = weakSyllable,
                        rawXml = xml,
                    )
                }
            }
            event = parser.next()
        }
        // Reached when no start tag carries a numeric total_score.
        return null
    }

    /**
     * 从 XML 中提取每个 <syll> 的原文、音节分、重音标记，
     * 以及其 <phone> 子节点的 (content, dp_message)。
     */
    private fun parseSentSyllables(xml: String): List<Syll> {
        // (?is) makes matching case-insensitive and lets the dot span newlines. The lazy inner
        // group ends each syll at its first closing tag.
        val syllRe = Regex("(?is)<syll\\b([^>]*)>(.*?)</syll>")
        // Matches both self-closing and open phone tags. The lazy attribute group keeps a trailing
        // slash out of the captured attributes.
        val phoneRe = Regex("(?is)<phone\\b([^>]*?)/?>")
        return syllRe.findAll(xml).map { sm ->
            val syllAttrs = sm.groupValues[1]
            val inner = sm.groupValues[2]
            val phones = phoneRe.findAll(inner).map { pm ->
                val pAttrs = pm.groupValues[1]
                // A missing or non-numeric dp_message becomes 0. No label exists for 0, so such a
                // phone never yields a DP note.
                pAttrs.findStringAttributeInText("content") to
                        (pAttrs.findStringAttributeInText("dp_message").toIntOrNull() ?: 0)
            }.toList()
            Syll(
                content = syllAttrs.findStringAttributeInText("content"),
                score = syllAttrs.findStringAttributeInText("syll_score").toFloatOrNull() ?: 0f,
                accent = syllAttrs.findStringAttributeInText("syll_accent") == "1",
                phones = phones
            )
        }.toList()
    }

    /**
     * 生成单条改进提示，返回 (tip, weakSyllable)：
     * - 有带 DP 标签的音素时，列出前两个「音素 标签」；
     * - 否则取音节分最低的音节，内容非空且分数低于 60 时给出薄弱音节提示。
     */
    private fun buildTipFromSyllables(
        allSylls: List<Syll>,
    ): Pair<String?, String?> {
        if (allSylls.isEmpty()) return null to null
        // A phone is labelled only when its dp_message equals 16, 32, 64 or 128 exactly. A
        // combined value such as 48 matches no key and is skipped.
        val dpNotes = allSylls
            .flatMap { syll ->
                syll.phones
                    .filter { dpLabels[it.second] != null && it.first.isNotBlank() }
                    .map { "${IsePhonemeMap.toIpa(it.first)} ${dpLabels[it.second]}" }
            }
        val tipFocus: String?
        val weakSyllable: String?
        if (dpNotes.isNotEmpty()) {
            // With three notes, only the first two are joined with 、. A DP tip never reports a
            // weak syllable.
            tipFocus = "注意：" + dpNotes.take(2).joinToString("、")
            weakSyllable = null
        } else {
            // minByOrNull keeps the first syllable among equal lowest scores. A syllable whose
            // score failed to parse counts as 0, so it is picked first.
            val weakest = allSylls.minByOrNull { it.score }
            // The negated comparison also treats a NaN score as not weak.
            if (weakest == null || weakest.content.isBlank() || !(weakest.score < 60f)) {
                // 最弱音节内容为空或分数不低于 60 时不给出薄弱点提示
                tipFocus = null
                weakSyllable = null
            } else {
                val accentTag = if (weakest.accent) "（重音）" else ""
                // 音素转 IPA 后拼接展示；没有可用音素时回退为音节原文按空白分词
                val ipaWeak =
                    weakest.phones.map { IsePhonemeMap.toIpa(it.first) }
                        .filter { it.isNotBlank() }
                        .joinToString("")
                // The fallback applies when no phone maps to non-blank IPA. For example, content "
                // hello WORLD " becomes "Hello World".
                val weakSyllTxt = ipaWeak.ifBlank {
                    weakest.content.trim()
                        .takeIf { it.isNotEmpty() }
                        ?.split(Regex("\\s+"))
                        ?.filter { it.isNotEmpty() }
                        ?.joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }
                        ?: ""
                }
                // The score is rounded, so 42.6 is shown as 43分.
                tipFocus =
                    "薄弱音节：$weakSyllTxt$accentTag ${weakest.score.roundToInt()}分"
                weakSyllable = weakest.content
            }
        }
        return tipFocus to weakSyllable
    }

    /**
     * Searches only the current tag's attributes and stops at the first matching name. An
     * unparseable value returns null without checking further attributes.
     */
    private fun XmlPullParser.findFloatAttribute(name: String): Float? {
        for (i in 0 until attributeCount) {
            if (getAttributeName(i) == name) {
                return getAttributeValue(i).toFloatOrNull()
            }
        }
        return null
    }

    /**
     * 用正则从原始 XML 文本中读取首个同名属性的浮点值。
     */
    private fun String.findFloatAttributeInText(attrName: String): Float? {
        // The pattern is case-insensitive and has no left boundary, so the name also matches as
        // the tail of a longer attribute name.
        val regex = Regex("(?i)${Pattern.quote(attrName)}\\s*=\\s*\"([^\"]*)\"")
        val match = regex.find(this)
        return match?.groupValues?.getOrNull(1)?.toFloatOrNull()
    }

    /** The same lookup in call form, as MappedFunction uses it. */
    internal fun findStringAttributeInText(text: String, attrName: String): String = text.findStringAttributeInText(attrName)

    /**
     * A missing attribute yields an empty string, and a found value is trimmed.
     */
    private fun String.findStringAttributeInText(attrName: String): String {
        val regex = Regex("(?i)${Pattern.quote(attrName)}\\s*=\\s*\"([^\"]*)\"")
        return regex.find(this)?.groupValues?.getOrNull(1)?.trim() ?: ""
    }

    /**
     * This only checks whether the name followed by "=" occurs anywhere in the text, whether or
     * not its value is numeric.
     */
    private fun String.hasAttributeInText(attrName: String): Boolean {
        val regex = Regex("(?i)${Pattern.quote(attrName)}\\s*=")
        return regex.containsMatchIn(this)
    }

    /**
     * Values up to 5 are read as a five-point scale: 4.2 becomes 84 and 5 becomes 100. Larger
     * values are kept as they are and clamped to 0..100, then truncated, so 73.6 becomes 73.
     */
    private fun Float.toPercentScore(): Int {
        val raw = if (this <= 5f) this * 20f else this
        return raw.coerceIn(0f, 100f).toInt()
    }
}
