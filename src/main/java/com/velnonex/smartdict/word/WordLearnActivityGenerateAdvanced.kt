/*
 * Fetches advanced content for a word, stores an unlocked copy of it on success, then reports the
 * result.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.model.WordAdvancedDto

internal suspend fun WordLearnActivity.generateAdvanced(
    w: WordView,
    position: Int,
    onDone: (WordAdvancedDto?) -> Unit,
) {
    val dto = WordRepository.generateAdvanced(w.wordId)
    if (dto != null) {
        words[position] = w.copy(advanced = dto, advancedLocked = false)
    }
    // This also runs on failure, with null.
    onDone(dto)
}
