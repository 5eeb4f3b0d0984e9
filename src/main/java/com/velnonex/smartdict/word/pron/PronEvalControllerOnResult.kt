/*
 * Stores one round's scoring result with its audio path, then reloads that word's history and
 * returns the controller to idle.
 */
package com.velnonex.smartdict.word.pron

import com.velnonex.smartdict.word.ise.PronEvalResult

/** 保存结果并重载历史。 */
internal suspend fun PronEvalController.saveResultAndReload(
    word: String,
    round: Int,
    audioPath: String,
    result: PronEvalResult
) {
    PronEvalRepository.save(word, round, result, audioPath)
    reloadHistoryAndIdle(word)
}
