/*
 * Maps a StudyWordDto onto a WordView, copying most fields as they are. It also derives display
 * extras: the example sentence split into highlight segments, a lowercased keyword, a user-audio
 * flag and a floored encounter count.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.model.StudyWordDto
import java.util.Locale

/**
 * 把学习接口返回的 StudyWordDto 转成界面用的 WordView。
 */
fun StudyWordDto.toWordView(): WordView {
    // A missing example, or a missing part of one, becomes an empty string, which then falls into
    // the single-segment branch below.
    val sentenceEn = example?.en.orEmpty()
    val sentenceZh = example?.zh.orEmpty()
    // 例句高亮词为空时用单词本身
    val highlightWord = example?.highlight?.takeIf { it.isNotBlank() } ?: spell
    val keywordLower = highlightWord.lowercase(Locale.ROOT)
    // Matching ignores case and uses only the first occurrence. For example, "Apple pie" with
    // keyword "apple" gives "", "Apple" highlighted, and " pie". Substrings are cut from
    // sentenceEn, so the sentence keeps its own casing.
    val segments: List<WordView.ExampleSeg> =
        if (sentenceEn.isEmpty() || keywordLower.isEmpty()) {
            // With no sentence or no keyword, the whole sentence, possibly empty, becomes one
            // unhighlighted segment.
            listOf(WordView.ExampleSeg(sentenceEn, false))
        } else {
            val idx = sentenceEn.lowercase(Locale.ROOT).indexOf(keywordLower)
            if (idx < 0) {
                listOf(WordView.ExampleSeg(sentenceEn, false))
            } else {
                // A match at the very start or end still yields three segments, with an empty
                // first or last one.
                listOf(
                    WordView.ExampleSeg(sentenceEn.substring(0, idx), false),
                    WordView.ExampleSeg(sentenceEn.substring(idx, idx + keywordLower.length), true),
                    WordView.ExampleSeg(sentenceEn.substring(idx + keywordLower.length), false),
                )
            }
        }
    // Read once so the null, blank and https checks for hasUserAudio all test the same value.
    val userAudio = userAudioUrl
    return WordView(
        localId = "w_$wordId",
        wordId = wordId,
        sortOrder = sortOrder,
        spell = spell,
        uk = uk,
        us = us,
        ukAudioUrl = ukAudioUrl,
        usAudioUrl = usAudioUrl,
        userAudioUrl = userAudio,
        zhDefs = zhDefs,
        enDefs = enDefs,
        exampleEn = sentenceEn,
        exampleZh = sentenceZh,
        exampleHighlight = keywordLower,
        exampleSegs = segments,
        hasUserAudio = !userAudio.isNullOrBlank() && userAudio.startsWith("https://", ignoreCase = true),
        advanced = advanced,
        advancedLocked = advancedLocked,
        advancedEmpty = advancedEmpty,
        // 次数至少为 1
        encounterCount = encounterCount.coerceAtLeast(1),
        isFavorite = favorite,
        isMastered = mastered,
        isLearnedToday = studiedToday,
        review = review,
    )
}
