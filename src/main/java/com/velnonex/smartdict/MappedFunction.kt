/*
 * Wraps several one-argument lambdas in one class, where the integer kind picks the branch that
 * invoke runs. Each branch casts the untyped argument to the type it expects, so a value of the
 * wrong type throws ClassCastException.
 */
package com.velnonex.smartdict

import com.velnonex.smartdict.apm.UmengApm
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.knowledge.markdown.MdInline
import com.velnonex.smartdict.profile.ProfileMenuItem
import com.velnonex.smartdict.word.ise.IsePhonemeMap
import com.velnonex.smartdict.word.ise.IseXmlParser
import kotlin.math.roundToInt

internal class MappedFunction(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                SmartDictApplication.saveApiDomains(value as List<String>)
            }
            1 -> {
                when (val token = value as MdInline) {
                    is MdInline.Text -> token.text
                    is MdInline.Link -> token.text
                }
            }
            // Kinds 2 and 3 render a byte as two lowercase hex digits, and the formatter adds 256
            // to negative bytes, so 10 gives 0a and -1 gives ff.
            2 -> {
                "%02x".format(value as Byte)
            }
            3 -> {
                "%02x".format(value as Byte)
            }
            4 -> Unit
            5 -> {
                (value as ProfileMenuItem).id == "payHistory"
            }
            6 -> {
                (value as String).trim()
            }
            7 -> {
                (value as String).isNotEmpty()
            }
            8 -> {
                IsePhonemeMap.toIpa(value as String)
            }
            9 -> {
                val match = value as MatchResult
                val inner = match.groupValues[1]
                val expected = IseXmlParser.findStringAttributeInText(inner, "content")
                // The score is parsed as a float and rounded, so 87.6 gives 88, and a missing or
                // non-numeric value becomes 0 in the pair.
                val score = IseXmlParser.findStringAttributeInText(inner, "dp_message")
                    .toFloatOrNull()?.roundToInt()
                expected to (score ?: 0)
            }
            else -> {
                // Any kind outside 0 to 9 ends up here; on logout the active book keys are also
                // cleared.
                val loggedIn = value as Boolean
                UmengApm.reportUserStatus()
                if (!loggedIn) {
                    ApmTracker.clearKey("active_book_code")
                    ApmTracker.clearKey("active_book_name")
                }
                Unit
            }
        }
    }
}
