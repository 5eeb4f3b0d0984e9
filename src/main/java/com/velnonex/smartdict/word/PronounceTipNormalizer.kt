/*
 * Turns a pronunciation tip that arrives as a JSON string, a map or an already typed
 * PronounceTipDto into a cleaned PronounceTipDto, or null when nothing usable remains. Each typed
 * path ends in normalize, which trims fields, drops empty items and turns a blank summary into
 * null. Text that cannot be used through that route is kept as a summary instead.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.baselib.gson.SmartDictGson
import com.velnonex.smartdict.network.model.PronounceTipDto
import com.velnonex.smartdict.network.model.PronounceTipItemDto

object PronounceTipNormalizer {

    fun parse(raw: Any?): PronounceTipDto? =
        when (raw) {
            null -> null
            is String -> parseFromString(raw)
            is Map<*, *> -> parseFromJson(raw)
            is PronounceTipDto -> normalize(raw)
            else -> null
        }

    private fun parseFromString(raw: String): PronounceTipDto? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // If parsing throws or normalize keeps nothing, the trimmed text itself becomes the
        // summary with no items, so free text is not lost.
        val dto = runCatching { gson.fromJson(trimmed, PronounceTipDto::class.java) }.getOrNull()
        val parsed = dto?.let(::normalize)
        return parsed ?: PronounceTipDto(emptyList(), trimmed)
    }

    private fun parseFromJson(raw: Any?): PronounceTipDto? {
        // A map is serialized back to JSON and parsed again to get the typed DTO; unlike the
        // string path, a failure here returns null.
        val jsonStr = gson.toJson(raw)
        val dto = runCatching { gson.fromJson(jsonStr, PronounceTipDto::class.java) }.getOrNull()
        return dto?.let(::normalize)
    }

    fun normalize(dto: PronounceTipDto): PronounceTipDto? {
        // items may be null after Gson parsing, so orEmpty turns that into an empty list. An item
        // survives only if its syllable or rule is non-empty, so one with only a vowel filled in
        // is dropped.
        val normalizedList = (dto.items.orEmpty()).map { item ->
            PronounceTipItemDto(
                syllable = item.syllable.trim(),
                structure = item.structure.trim(),
                vowel = item.vowel.trim(),
                sound = item.sound.trim(),
                rule = item.rule.trim()
            )
        }.filter { it.syllable.isNotEmpty() || it.rule.isNotEmpty() }

        val normalizedSummary = dto.summary?.trim().orEmpty().ifEmpty { null }

        if (normalizedList.isEmpty() && normalizedSummary.isNullOrEmpty()) return null
        return PronounceTipDto(normalizedList, normalizedSummary)
    }

    private val gson = SmartDictGson.instance
}
