/*
 * Reloads the current word's round history, sorted by round index, into the rounds list and
 * returns the controller to idle with redrawn rounds and buttons.
 */
package com.velnonex.smartdict.word.pron

/** 展开：touch 当前单词并加载历史列表。 */
internal suspend fun PronEvalController.expandAndLoad() {
    PronEvalRepository.touchWord(currentWord)
    rounds.clear()
    rounds.addAll(PronEvalRepository.history(currentWord).sortedBy { it.roundIndex }.map { toRoundItem(it) })
    state = PronEvalController.State.IDLE
    renderRounds()
    updateButtons()
}
